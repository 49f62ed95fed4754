package sasc.android.smartcardio;

import sasc.android.smartcard.DebugLog;
import sasc.util.ByteUtil;

/**
 * Plain result of AtrParser.parseAtr. Row j of interfaceBytes holds TA, TB, TC and TD of group j+1
 * in columns 0 to 3.
 */
public final class Atr {	
		public int length;
		public byte initialChar;
		public byte formatChar;
		public InterfaceByte[][] interfaceBytes = new InterfaceByte[7][4];
		public InterfaceByte checksum = new InterfaceByte();
		public byte[] historicalBytes;
		public int protocolCount;
		
		public Atr(){
			for(int i=0; i < interfaceBytes.length; i++){
				for(int j=0; j < interfaceBytes[i].length; j++){
					interfaceBytes[i][j] = new InterfaceByte();
				}
			}
		}

		/**
		 * The protocol named by the first TDi is the default. TA2, when present, overrides it, and
		 * T=0 is used when neither exists. T=0 support is also assumed whenever T=1 is not listed.
		 */
		public final TransmissionParams getProtocolParams(){
			TransmissionParams params = new TransmissionParams();
			int defaultProtocol = -1;
			for(int i=0; i < 7; i++){
				if(interfaceBytes[i][3].present){
					int protocol = interfaceBytes[i][3].value & 0xF;
					if(-1 == defaultProtocol){
						DebugLog.logCcid("default protocol: T="+protocol);
						defaultProtocol = protocol;
					}
					if(protocol == 0){
						params.supportsT0 = true;
					} else if(protocol == 1){
						params.supportsT1 = true;
					}
				}
			}
			if(!params.supportsT1){
				params.supportsT0 = true;
			}
			//Specific mode byte TA2
			if(interfaceBytes[1][0].present){
				//specific protocol mode
				defaultProtocol = interfaceBytes[1][0].value & 0xF;
				DebugLog.logCcid("Specific mode found (TA2="+ByteUtil.toHex(interfaceBytes[1][0].value)+"): T="+defaultProtocol);
			}
			if(-1 == defaultProtocol){
				DebugLog.logCcid("No default protocol found in ATR. Using T=0");
				defaultProtocol = 0;
			}
			params.protocol = defaultProtocol;
			return params;
		}
		
		
		/**
		 * F, looked up from Fi (upper nibble of TA1)
		 * @return The value of F
		 */
		public final double getClockRateFactor(){
			// Example: TA1=0x96 gives F index 9, which is 512, and D index 6, which is 32. Table
			// entries of 0 are returned as 0.
			if(interfaceBytes[0][0].present){
				int index = (interfaceBytes[0][0].value & 0xf0) >> 4; //get first 4 bits
				return AtrParser.clockRates[index];
			}
			// Without TA1 the ISO 7816-3 defaults apply: F=372 and D=1.
			return 372.0;
		}
		
		/**
		 * D, looked up from Di (lower nibble of TA1)
		 * @return The value of D
		 */
		public final double getBitRateFactor(){
			if(interfaceBytes[0][0].present){
				int index = (interfaceBytes[0][0].value & 0xf); //get last 4 bits
				return AtrParser.bitRateFactors[index];
			}
			return 1.0;
		}
}
