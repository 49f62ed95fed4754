/*
 * Selects the T=1 block epilogue: a one-byte LRC or two-byte CRC.
 */
package sasc.android.smartcardio;

public enum ChecksumType { LRC, CRC };
