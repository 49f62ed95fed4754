/*
 * Mutable holder for a reader's name, description, file and enabled flag; it does no validation.
 */
package sasc.android.smartcard;

import java.io.File;

public final class ReaderInfo {
	public File file;
		
	public String description;
	public boolean enabled;

	public String name;
	
}
