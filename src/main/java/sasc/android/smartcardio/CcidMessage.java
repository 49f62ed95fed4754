/*
 * Holds one CCID bulk message as a byte array with a ten-byte header (type, four length bytes,
 * slot, sequence, three parameter bytes) followed by data. One constructor builds an outgoing
 * message from fields, the other copies and validates a received one. The getters read header
 * fields and data from the same array, which subclasses such as CcidBulkResponse also decode.
 */
package sasc.android.smartcardio;

import sasc.android.util.AndroidUtils;
import sasc.util.ByteUtil;

public class CcidMessage {
	/**
	 * Shared with subclasses in the package; getBytes hands out this same array.
	 */
	byte[] raw;
	
	
	public CcidMessage(byte type, int slot, int seq,  byte param1, byte param2, byte param3, byte[] data){
		this(type, slot, seq, param1, param2, param3, data, data != null ? data.length : 0);
	}
	
	/**
	 * dwLength is taken from raw.length, so it always equals the data length; for example 5 data
	 * bytes give a 15-byte array and a dwLength of 5.
	 */
	private CcidMessage(byte type, int slot, int seq, byte param1, byte param2, byte param3, byte[] data, int dataLen){
		if(data == null){
			raw = new byte[10];			
		} else {
			raw = new byte[10 + data.length];
		}
		
		raw[0] = type;
		
		int dwLength = raw.length - 10;

		byte[] len4 = ByteUtil.intToBytes((dwLength));
		// The four bytes returned by intToBytes are stored in reverse order in raw[1..4].
		raw[1] = len4[3];
		raw[2] = len4[2];
		raw[3] = len4[1];
		raw[4] = len4[0];
		
		// slot and seq keep only their low eight bits.
		raw[5] = (byte)slot;
		raw[6] = (byte)seq;
		raw[7] = param1;
		raw[8] = param2;
		raw[9] = param3;
		
		if(data != null){
			System.arraycopy(data, 0, raw, 10, dataLen);			
		}
	}
	
	public CcidMessage(byte[] bytes, int offset, int length){
		if(bytes == null){
			throw new IllegalArgumentException();
		}
		if(length < 10){
			throw new IllegalArgumentException("Minimum length is 10." + " length was "
					+ length);
		}
		// The header must fit from offset onward even when length itself passed the check.
		if(bytes.length - offset < 10){
			throw new IllegalArgumentException("Minimum length is 10."
					+ " Array length was " + bytes.length + "-" + offset);		
		}
		if(bytes.length-offset < length){
			throw new IllegalArgumentException("Array length " + bytes.length + "-" + offset +
					" was less than " + length);
		}
		
		// The length field must agree with the bytes handed in: a length of 12 needs a dwLength of
		// 2, otherwise the message is rejected.
		int dwLength = AndroidUtils.readInt(bytes, offset + 1); //1-4
		if(dwLength != length-10){
			throw new IllegalArgumentException("dwLength was wrong. Was "+ dwLength + " should have been " + (length-10));
		}
		
		raw = new byte[length];
		// Only length bytes are copied, so any bytes after them in the buffer are left out.
		System.arraycopy(bytes,offset,raw,0,length);	
	}
	
	public final int getDataLength(){
		return raw.length-10;
	}
	
	/**
	 * Returns a fresh copy, or an empty array when the message has no data.
	 */
	public final byte[] getData(){
		byte[] data;
		if(raw.length == 10){
			data = new byte[0];
		} else {
			data = new byte[raw.length-10];
			System.arraycopy(raw, 10, data, 0, data.length);						
		}
		return data;
	}
	
	/**
	 * Returns the internal array, so changes to it alter this message.
	 */
	public final byte[] getBytes(){
		return raw;
	}
	
	public final int getSequence(){
		// Masked to 0–255 because raw holds signed bytes.
		return raw[6] & 0xff;
	}

	public final String getTypeName(){
		String type = null;
		switch (raw[0]) {                    // Message type
		  case 0x61: type = "PC_to_RDR_SetParameters"; break;
		  case 0x62: type = "PC_to_RDR_IccPowerOn"; break;
		  case 0x63: type = "PC_to_RDR_IccPowerOff"; break;
		  case 0x65: type = "PC_to_RDR_GetSlotStatus"; break;
		  case 0x69: type = "PC_to_RDR_Secure"; break;
		  case 0x6A: type = "PC_to_RDR_T0APDU"; break;
		  case 0x6B: type = "PC_to_RDR_Escape"; break;
		  case 0x6C: type = "PC_to_RDR_GetParameters"; break;
		  case 0x6D: type = "PC_to_RDR_ResetParameters"; break;
		  case 0x6E: type = "PC_to_RDR_IccClock"; break;
		  case 0x6F: type = "PC_to_RDR_XfrBlock"; break;
		  case 0x71: type = "PC_to_RDR_Mechanical"; break;
		  case 0x72: type = "PC_to_RDR_Abort"; break;
		  case 0x73: type = "PC_to_RDR_SetDataRateAndClockFrequency"; break;
		  
		  // raw[0] is a signed byte, so values from 0x80 up need a byte cast to be valid case
		  // labels.
		  case (byte) 0x80: type = "RDR_to_PC_DataBlock"; break;
		  case (byte) 0x81: type = "RDR_to_PC_SlotStatus"; break;
		  case (byte) 0x82: type = "RDR_to_PC_Parameters";	break;
		  case (byte) 0x83: type = "RDR_to_PC_Escape"; break;
		  case (byte) 0x84: type = "RDR_to_PC_DataRateAndClockFrequency"; break;
		  default:  type = "Unknown type"; break;
		  
		}
		return type;
	}
}
