/*
 * Wraps a reply received from a CCID reader and decodes its status fields: raw[7] holds the
 * command status in its top two bits and the card status in its bottom two, and raw[8] holds an
 * error code that describeError turns into text. The constructor relies on CcidMessage for all
 * length checks and then logs both statuses.
 */
package sasc.android.smartcardio;

import sasc.android.smartcard.DebugLog;
import sasc.util.ByteUtil;

public final class CcidBulkResponse extends CcidMessage{

	public CcidBulkResponse(byte[] bytes, int offset, int length){
		super(bytes, offset, length);
		CmdStatus cmdStatus;
		// 0xC0 keeps the top two bits; for example raw[7]=0x41 gives 1, FAILED, while its low bits
		// give ICC_PRESENT_AND_INACTIVE.
		switch ((raw[7] & 0xC0) >> 6) {	//get 2 leftmost bits
			case 0X00: cmdStatus = CmdStatus.PROCESSED_WITHOUT_ERROR; break;
			case 0X01: cmdStatus = CmdStatus.FAILED; break;
			case 0X02: cmdStatus = CmdStatus.TIME_EXTENSION_REQUESTED; break;
			default: cmdStatus = CmdStatus.RFU; break;
		}
		DebugLog.logCcid("CcidBulkRespMsg iccStatus: " + getIccStatus() + " cmdStatus: " + cmdStatus);
	}
	
	/**
	 * Expects an unsigned value 0–255. 0 means the command is not supported; 1 to 0x7F report the
	 * offending byte position, so 5 gives "Error on byte 5"; unlisted values above 0x7F fall to
	 * the unknown message.
	 */
	public static String describeError(int code){
		String result;
		switch (code) {
		case 0xFF:
			result = "Host aborted the current activity";
			break;
		case 0xFE:
			result = "Card absent or mute (CCID timed out while talking to the ICC)";
			break;
		case 0xFD:
			result = "Parity error while talking to the ICC";
			break;
		case 0xFC:
			result = "Overrun error";
			break;
		case 0xFB:
			result = "An all inclusive hardware error occurred";
			break;
		case 0xF8:
			result = "Invalid ATR TS byte";
			break;
		case 0xF7:
			result = "Invalid ATR checksum byte (TCK)";
			break;
		case 0xF6:
			result = "Protocol not supported";
			break;
		case 0xF5:
			result = "Class not supported";
			break;
		case 0xF4:
			result = "Procedure byte conflict";
			break;
		case 0xF3:
			result = "Deactivated protocol";
			break;
		case 0xF2:
			result = "Busy with auto sequence";
			break;
		case 0xF0:
			result = "PIN timeout";
			break;
		case 0xEF:
			result = "PIN cancelled";
			break;
		case 0xE0:
			result = "Slot busy (A second command was sent to a slot which was already processing a command)";
			break;
		case 0xBE:
			result = "Wrong APDU command length";
			break;
		case 0xBD:
			result = "Card error during T=1 exchange";
			break;
		case 0xBB:
			result = "Protocol error in EMV mode";
			break;
		case 0xB0:
			result = "Reader in EMV mode and T=1 message too long";
			break;
		case 0xAB:
			result = "No data exchanged";
			break;
		case 0xA3:
			result = "ATR too long (> 33)";
			break;
		case 0xA2:
			result = "Card short-circuiting. Card powered off";
			break;
		
		case 0x0:
			result = "Command not supported or not allowed";
			break;
		default:
			if(code > 0 && code <= 0x7F){
				result = "Error on byte " + code;
			} else {
				result = "Unknown CCID error: 0x"+ ByteUtil.toHex(code);			
			}
		}
		return result;
	}
	
	public final boolean isFailed(){
		// Masking with 0xFF before the shift stops sign extension, so 0x80 yields 2 rather than a
		// negative number.
		int mask = (raw[7] & 0xFF) >> 6;	//get 2 leftmost bits
		return (mask == 0X01);
	}

	/**
	 * Returned signed, so 0xFE reads as -2.
	 */
	public final byte getErrorCode(){
		return raw[8];
	}

	public final String getErrorMessage(){
		// The mask turns -2 back into 0xFE so it matches "Card absent or mute" instead of the
		// unknown branch.
		return describeError(raw[8] & 0xff);
	}
	
	public final IccStatus getIccStatus(){
		// The value 3 is not listed, so it falls through to RFU.
		switch (raw[7] & 0x3) {
			case 0X00: return IccStatus.ICC_PRESENT_AND_ACTIVE;
			case 0X01: return IccStatus.ICC_PRESENT_AND_INACTIVE;
			case 0X02: return IccStatus.NO_ICC_PRESENT;
		}
		return IccStatus.RFU;
	}
}
