/*
 * Splits a raw ATR byte array into an Atr: the initial and format characters, up to seven groups
 * of TA–TD interface bytes, the historical bytes and an optional TCK. The public rate tables are
 * read by Atr's clock and bit rate getters, indexed by the TA1 nibbles. Malformed or truncated
 * input throws a RuntimeException instead of returning a partial Atr.
 */
package sasc.android.smartcardio;

import sasc.util.ByteUtil;

public final class AtrParser 
{
	   /**
	    * The number of interface bytes for each TDi
	    */
	   private static int [] interfaceByteCounts = 
	   {
	      0,1,1,2,1,2,2,3,1,2,2,3,2,3,3,4
	   };
		
	   /**
	    * The clock rate conversion integers specified by ISO7816-3
	    */
	   public static final int [] clockRates =
	   {
	      372,372,558,744,1116,1488,1860,0,0,512,
	      768,1024,1536,2048,0,0
	   };

	   /**
	    * The baud rate adjustment integers specified by ISO7816-3
	    */
	   public static final int [] bitRateFactors =
	   {
	      0,1,2,4,8,16,32,64,12,20,0,0,0,0,0,0
	   };

	   public static final int [] frequencies =
	   {
	      25,50,100,0
	   };

   /**
    * The shortest accepted input is two bytes: for 3B 00 the format byte has no presence bits and
    * no historical bytes, so the loop breaks at once, protocolCount is 1 and length is 2.
    */
   public static Atr parseAtr(byte[] atrBytes){
	   	if(atrBytes.length < 2){
	   		throw new RuntimeException("Malformed ATR: Length " + atrBytes.length);
	   	}
	   		   	
		Atr atr = new Atr();

		int i = 0; //atrBytes array pos
		//TS
		atr.initialChar = atrBytes[i++]; //TS

		//T0, later the current TDi
		byte td = atrBytes[i];
		atr.formatChar = td; //T0
		int historicalBytesCount = td & 0xf;
		atr.checksum.present = false;

		int j = 0;
		// i always points at the current T0 or TDi byte; each present TA, TB or TC advances it
		// before reading, so group j lands in interfaceBytes[j].
		while(i < atrBytes.length){
			// Rejects a group whose announced bytes would run past the end of the array, before
			// any of them is read.
			if(i + interfaceByteCounts[(td & 0xf0) >> 4] >= atrBytes.length){
		   		throw new RuntimeException("Malformed ATR: TDi indicates more bytes than available in ATR");
			}
			
			if(ByteUtil.isBitSet(td, 5)){
				atr.interfaceBytes[j][0].value = atrBytes[++i];
				atr.interfaceBytes[j][0].present = true;
			} else {
				atr.interfaceBytes[j][0].present = false;
			}

			if(ByteUtil.isBitSet(td, 6)){
				atr.interfaceBytes[j][1].value = atrBytes[++i];
				atr.interfaceBytes[j][1].present = true;
			} else {
				atr.interfaceBytes[j][1].present = false;
			}

			if(ByteUtil.isBitSet(td, 7)){
				atr.interfaceBytes[j][2].value = atrBytes[++i];
				atr.interfaceBytes[j][2].present = true;
			} else {
				atr.interfaceBytes[j][2].present = false;
			}

			if(!ByteUtil.isBitSet(td, 8)){
				//no more TD found
				atr.interfaceBytes[j][3].present = false;
				break;
			}
			td = atrBytes[++i];
			atr.interfaceBytes[j][3].value = td;
			atr.interfaceBytes[j][3].present = true;
			// Each TDi overwrites this flag, so whether a TCK is expected follows the protocol
			// nibble of the last TDi being non-zero.
			atr.checksum.present = (td & 0xf) != 0;
			
			// Row 6 is the last of the seven rows, so a TD found there would need an eighth group.
			if(j >= 6){
				throw new RuntimeException("Malformed ATR: Contains " + j + " or more protocols");
			}
			j++;
		}
		atr.protocolCount = j + 1;
		
		// The historical bytes occupy positions i+1 through i+count; the reported shortfall also
		// counts a TCK if one is expected.
		if(i + historicalBytesCount >= atrBytes.length){
	   		throw new RuntimeException("ATR is truncated: " + ((i + historicalBytesCount + ( atr.checksum.present ? 1 : 0)) - atrBytes.length) + " bytes are missing");			
		}
		
		atr.historicalBytes = new byte[historicalBytesCount];
		System.arraycopy(atrBytes, i + 1, atr.historicalBytes, 0, historicalBytesCount);
		i += historicalBytesCount;

		if(atr.checksum.present){
			if(i + 1 >= atrBytes.length){
		   		throw new RuntimeException("Malformed ATR: TCK is missing");
			}
			atr.checksum.value = atrBytes[++i];
		}
		
		// length counts only the bytes consumed, so trailing input bytes are ignored.
		atr.length = i + 1;
		
		return atr;
		
	}
}
