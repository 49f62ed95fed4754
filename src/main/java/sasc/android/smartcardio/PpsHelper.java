package sasc.android.smartcardio;

import sasc.android.smartcard.DebugLog;
import sasc.util.ByteUtil;

/**
 * PPS exchange with the card through a CCID channel.
 */
public final class PpsHelper {

  /**
   * XOR of data[0] to data[len-1], so len must be at least 1. For example, FF 10 11 gives FE.
   */
  private static byte computeChecksum(byte[] data, int len) {
    byte xor = data[0];
    for (int i = 1; i < len; i++) {
      xor ^= data[i];
    }
    return xor;
  }

  static boolean hasTa1(byte[] pps) {
    // PPS0 bit 5: PPS1 present
    return (pps[1] & 0x10) == 0x10;
  }

  /**
   * Both arrays must hold at least len bytes.
   */
  private static boolean prefixMatches(byte[] pps, byte[] r, int len) {
    for (int i = 0; i < len; i++) {
      if (pps[i] != r[i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Sends the PPS request and copies the response into pps.
   *
   * @return 0 if the response is accepted, 2 otherwise
   */
  public static int sendPps(CcidSlot channel, byte[] pps, int len, byte[] pps1) throws CardProtocolException {
    DebugLog.logCcid("sendAndGetPPS params: " + ByteUtil.toHexString(pps) + " length: " + len + " pps1: " + ByteUtil.toHexString(pps1[0]));

    byte[] r = new byte[6];
    // PPSS, PPS0 and PCK, plus one byte for each of PPS1, PPS2 and PPS3 flagged in PPS0, which
    // gives 3 to 6 bytes.
    int returnLen = 3;
    if (hasTa1(pps)) {
      returnLen++;
    }
    // PPS2 present
    if ((pps[1] & 0x20) == 0x20) {
      returnLen++;
    }
    // PPS3 present
    if ((pps[1] & 0x40) == 0x40) {
      returnLen++;
    }

    DebugLog.logCcid("returning PPS length: " + returnLen);

    // PCK overwrites the last byte of the request, so pps must hold at least returnLen bytes.
    pps[returnLen - 1] = computeChecksum(pps, returnLen - 1);

    DebugLog.logCcid("Sending PPS: " + ByteUtil.toHexString(pps, 0, returnLen));

    // send the actual PPS request
    byte[] request= new byte[returnLen];
    System.arraycopy(pps, 0, request, 0, returnLen);
    channel.sendData(request, T1Protocol.isCharacterLevel(channel.terminal) ? 4 : 0, 0);

    // Ask for r.length+10 so that all returned data is read
    ResponseData ccidResponse = channel.receiveData(r.length+10, channel.terminal.getCommandCounter());

    byte[] tmp = ccidResponse.payload;
    int length = ccidResponse.payload.length;
    DebugLog.logCcid("Received PPS from CCID: " + ByteUtil.toHexString(tmp, 0, length));

    DebugLog.logCcid("comparePPS: req: " + ByteUtil.toReadableString(pps) + ", len: " + returnLen + ", resp: " + ByteUtil.toReadableString(tmp) + ", len: " + length);

    // length > 2 also guards the later reads of tmp[2].
    boolean respHasTa1 = length > 2 && hasTa1(tmp);

    boolean match = true;
    if (length < 3) {
      // PPSS, PPS0 and PCK are always present
      match = false;
    } else if (returnLen == length && !prefixMatches(pps, tmp, returnLen)) {
      // A response of the request's length must echo the request
      match = false;
    } else if (returnLen < length) {
      // A response longer than the request is rejected.
      match = false;
    } else if (respHasTa1 && tmp[2] != pps[2]) {
      // Different PPS1 means error
      match = false;
    }

    int ppsStatus = match ? 0 : 2;

    // Default value, replaced by the card's PPS1 only when both request and response carry PPS1.
    pps1[0] = 0x11;
    if (hasTa1(pps) && respHasTa1) {
      pps1[0] = tmp[2]; //PPS1
    }
    // The response overwrites pps, truncated to its size; bytes past the response keep their
    // request values.
    System.arraycopy(tmp, 0, pps, 0, Math.min(length, pps.length));
    return ppsStatus;
  }
}
