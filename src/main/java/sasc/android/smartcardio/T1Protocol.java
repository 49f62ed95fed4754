/*
 * Implements the block-level T=1 exchange over a CCID slot: transmit splits a command into
 * I-blocks no larger than the card's information field size, sends them with alternating sequence
 * bits and reassembles the card's chained I-blocks into one response. createBlock builds every
 * outgoing frame and records its header in T1State.lastHeader, transceiveInternal does one
 * send/receive round and trims the reply to its announced length, and the block-type switch in
 * transmit picks the next frame. Failures are retried up to maxRetries times per block with
 * R-blocks; when those run out, resynch sends a resynchronisation S-block, up to three times,
 * before the state is marked DEAD. negotiateIfsd is a separate one-off exchange that announces the
 * reader's receive size.
 */
package sasc.android.smartcardio;

import sasc.android.smartcard.DebugLog;
import sasc.android.util.AndroidUtils;
import sasc.util.ByteUtil;

public final class T1Protocol {

	/* swap the nibbles of a byte */
    private static byte swapNibbles(byte b) {
        // The cast to byte drops the bits shifted past bit 7, so 0x12 becomes 0x21; the reply's
        // address byte is expected to be the sent one with its nibbles exchanged.
        return (byte) (((b&0xF0)>>4) | (b<<4));
    }
    
   	/**
	 * Negotiate ifsd
	 * 
	 * Sends an IFS request S-block with the preferred ifsd to the card and retries until the card confirms it.
	 * Returns -1 if the transmission failed or no retries are left.
	 */
	public static int negotiateIfsd(T1State st, byte ifsd, CcidSlot channel) throws CardProtocolException {
		DebugLog.logCcid("negotiateIFSD: dad: 0"
				+ " ifsd: 0x"+  ByteUtil.byteToHex(ifsd));
		int result = -1;
		// 259 bytes fit the largest T=1 block: 3 prologue bytes, 254 information bytes and a
		// 2-byte CRC.
		byte[] buffer = new byte[259];
		int address = 0x00;
		// 0xC1 is the S-block IFS request; the card must confirm with the IFS response PCB 0xE1,
		// checked below.
		byte pcb = (byte) 0xC1;
		int attempts = st.maxRetries;
		byte[] blockBuffer = {ifsd};
		BlockBuffer buf = new BlockBuffer();
		buf.wrap(blockBuffer);
		
		do {
			// Rebuilt on every attempt because the previous reply overwrote buffer; an S-block
			// gets no sequence bits, so each rebuilt frame is identical.
			int len = createBlock(st, buffer, address, pcb, buf, null);
			result = transceiveInternal(st, buffer, len, buffer.length, channel);
			
			// -1 is a transport failure and fatal at once; -2 (parity error) falls through to the
			// retry count like any wrong reply. A reply is accepted only if it echoes the same
			// ifsd, comes from the swapped address, has a valid checksum, is exactly prologue plus
			// one byte plus checksum long, has length byte 1 and PCB 0xE1.
			if (result == -1) {
				DebugLog.logCcid("negotiateIFSD: transceive failed");
				st.state = TransferState.DEAD;
				return -1;
			} else if (result != -2
					&& buffer[3] == ifsd 
					&& buffer[0] == swapNibbles((byte) address)
					&& T1State.isChecksumValid(st, buffer, result) 
					&& result == (st.checksumLength+4) 
					&& (buffer[2] == 1) 
					&& (buffer[1] == (byte)0xE1)) {
				// everything ok
				break;
			}
			DebugLog.logCcid("negotiateIFSD: " +  result 
					+" " + ByteUtil.byteToHex(buffer[3]) + "=" + ByteUtil.byteToHex(ifsd)
					+" "+ ByteUtil.byteToHex(buffer[0])  + "=" + ByteUtil.byteToHex(swapNibbles((byte) address))
					+" " + !(T1State.isChecksumValid(st, buffer, result) )
					+" " + !(result == (st.checksumLength+4)) 
					+" "+ ByteUtil.byteToHex(buffer[2]) + "=1"
					+" "+ ByteUtil.byteToHex(buffer[1]) + "=-31");
			
			// Counted after the reply is checked, so a confirmation on the last attempt is kept.
			attempts -= 1;
			// With maxRetries 3 the request goes out at most three times; on success the reply
			// length is returned, e.g. 5 with LRC.
			if (attempts == 0) {
				st.state = TransferState.DEAD;
				return -1;
			}
		} while (true);
		return result;
	}
	
	/**
	 * Copies the four stored bytes of the last sent block so an R-block can be repeated verbatim;
	 * it returns 0 if that block was not an R-block, but every caller checks that condition first.
	 */
	private static int prepareRBlock(T1State st, byte[] data) {
		int sLen = 0;
		DebugLog.logCcid("reb data.length: " + data.length);
		byte lastPcb = st.lastHeader[1];
		if ((byte) 0x80 == getBlockType(lastPcb)) {
			System.arraycopy(st.lastHeader, 0, data, 0, 4);
			sLen = 4;
		} else {
			DebugLog.logCcid("reb: previous block was not R-Block: "+ByteUtil.byteToHex(lastPcb));
		}
		return sLen;
	}
	
   	/**
	 * Creates a block to be sent to the card.
	 * 
	 * Prologue: address, pcb, len
	 * Epilogue: checksum
	 * 
     * @param st the T=1 state of the reader
     * @param data the buffer the block is written to
     * @param address the destination address
     * @param pcb the protocol control byte
     * @param buf the payload
     * @param returnLength if not null and of length 1, the written payload length is stored in returnLength[0] 
     * @return the length of the generated block
     */
	private static int createBlock(T1State st, byte[] data, int address, byte pcb, BlockBuffer buf, int[] returnLength) {
		int pos;
		int len;
		
		DebugLog.logCcid("T1.createBlock: state: "+st+" dad: "+address+" protocolControlByte: " + ByteUtil.byteToHex(pcb) + " buf: "+buf + " returnLength: "+ (returnLength!=null?(""+returnLength.length):"null"));
		
		DebugLog.logVerbose("b block:\n"+ByteUtil.toHex(data));
		// get length of payload
		if (buf != null) {
            // A null buf produces a block without information field, as used for R-blocks and
            // S-block requests without payload.
            len = buf.available();
        } else {
            len = 0;
        }
		
		boolean moreData;
		// Payload beyond the card's ifs stays in buf for a later block and the chaining bit 0x20
		// is set; e.g. 300 bytes with ifs 32 sends 32 now. ifs is a signed byte, hence the mask.
		if (len > (st.ifs&0xFF)) {
			pcb |= 0x20;
			moreData = true;
			len = (st.ifs&0xFF);
		} else {
			moreData = false;
		}
		
		//set flags
		switch (getBlockType(pcb)) {
			case (byte) 0x80:
				// R-blocks carry recvSeq in bit 4 and I-blocks sendSeq in bit 6; S-blocks keep the
				// PCB as given. moreData is recorded only for I-blocks so transmit knows whether a
				// chain is in progress when the card answers with an R-block.
				pcb |= st.recvSeq << 4;
				break;
			case (byte) 0x00:
				pcb |= st.sendSeq << 6;
				st.moreData = moreData;
				DebugLog.logCcid("moreData: " + moreData);
				break;
		}
		
		// create packet
        data[0] = (byte) address;
        data[1] = pcb;
        data[2] = (byte) len;

        //copy payload
        pos = 3;
        if (len > 0) {
            // Reads from buf.offset without advancing it; transmit calls skip only once the card
            // acknowledges the chunk, so a resend reuses the same bytes.
            System.arraycopy(buf.data, buf.offset, data, pos, len);
            pos += len;
        }

        // transmit uses this to remember how many bytes to skip when the chunk is acknowledged.
        if (returnLength != null && returnLength.length == 1) {
            returnLength[0] = len;
        }
        
        // add epilogue
        switch (st.checksumType) {
	        case LRC:
	        	data[pos] = AndroidUtils.calculateLrc(data, pos);
				pos += 1;
				break;
	        case CRC:
				byte[] l = AndroidUtils.calculateCrc(data, pos);
				data[pos + 0] = l[0];
				data[pos + 1] = l[1];
				pos += 2;
				break;
			default:
				throw new RuntimeException();		
        }
        
        // store block header
        System.arraycopy(data, 0, st.lastHeader, 0, 4);
	
		return pos;
	}

	/**
	 * Returns the reply length now in buffer, -1 on a transport or size failure, and -2 when the
	 * slot reports code 0x2BB.
	 */
	private static int transceiveInternal(T1State st, byte[] buffer, int slen, int rmax, CcidSlot channel) throws CardProtocolException {
		DebugLog.logCcid("T1 transceiveInternal slen: "+slen+" rmax: "+rmax +" sending: "+ByteUtil.toHex(buffer, 0, slen));
		int result = -1;
		
		// A pending wait time extension multiplies the timeout for this exchange only, e.g. 1000
		// ms with extension 3 becomes 3000 ms; the finally block restores the saved value on every
		// exit, including the early returns.
		int oldTimeout = st.terminal.getTimeout();
		try {
		    
			if (st.waitTimeExtension > 1) {
				st.terminal.setTimeout(st.terminal.getTimeout() * st.waitTimeExtension);
				DebugLog.logCcid("New timeout at WTX request: "+st.terminal.getTimeout()+ " ms");		
			}
		
		int receivedLength;
		// Character-level readers take two rounds: first the 3-byte prologue, then length byte
		// plus one more bytes, e.g. 6 for a length byte of 5.
		if (isCharacterLevel(st.terminal)) {
			byte[] sData = new byte[slen];
			System.arraycopy(buffer, 0, sData, 0, slen);
			
			// receive the prologue first
			channel.sendData(sData, 3, st.waitTimeExtension);
			ResponseData dd = channel.receiveData(3, st.terminal.getCommandCounter());
			if (dd.payload == null) return -1;
			if (dd.code == 0x2BB) return -2; //Parity error
			if (dd.code != 0) return -1;
			if (dd.payload.length > buffer.length) return -1;
			System.arraycopy(dd.payload, 0, buffer, 0, dd.payload.length);
			
			// then the information field and the epilogue
			int remainingLength = (buffer[2]&0xFF)+1;
			// Guards the copy at offset 3 against a length byte larger than the rest of the
			// buffer.
			if (remainingLength > buffer.length - 3) return -1;
			
			channel.sendData(new byte[0], remainingLength, st.waitTimeExtension);
			// As below, the extension granted by the card is consumed by this exchange.
			st.waitTimeExtension = 0;
			ResponseData dde = channel.receiveData(remainingLength, st.terminal.getCommandCounter() - 1);
			if (dde.payload == null) return -1;
			if (dde.code == 0x2BB) return -2; //Parity error
			if (dde.code != 0) return -1;
			if (dde.payload.length > buffer.length - 3) return -1;
			System.arraycopy(dde.payload, 0, buffer, 3, dde.payload.length);
			receivedLength = dde.payload.length + 3;
		} else {
			// Block-level readers get the whole frame in one send and return up to rmax bytes in
			// one receive.
			byte[] sData = new byte[slen];
			System.arraycopy(buffer, 0, sData, 0, slen);
			
			channel.sendData(sData, 0, st.waitTimeExtension);
			st.waitTimeExtension= 0;
			
			ResponseData dd = channel.receiveData(rmax, st.terminal.getCommandCounter() - 1);
				
			if (dd.payload == null) return -1;
			if (dd.code == 0x2BB) return -2; //Parity error
			if (dd.code != 0) return -1;
			if (dd.payload.length > buffer.length) return -1;

			System.arraycopy(dd.payload, 0, buffer, 0, dd.payload.length);
			receivedLength = dd.payload.length;
		}
		
		// limit the result to the length announced in the block header
		result = receivedLength;
		if (receivedLength >= 0) {
			// E.g. length byte 2 with LRC expects 6 bytes; trailing extra bytes from the reader
			// are dropped, while a shorter reply keeps its own length.
			int expectedLength = (buffer[2]&0xFF) + 3 + st.checksumLength;
			if (expectedLength < receivedLength) {
				result = expectedLength;
			}
		}
		if (result >= 0) {
			DebugLog.logCcid("transceiveInternal received: "+ByteUtil.toHex(buffer, 0, result));
		}
		return result;
		
		} finally {
		    st.terminal.setTimeout(oldTimeout);
		}
	}
	
	/**
	 * Uses up one of the resynchronisation tries: both sequence bits go back to 0, an S-block
	 * RESYNCH request (0xC0) without payload is built in the shared buffer, and RESYNCH state lets
	 * the S-block response branch in transmit restart sending. With no tries left it only marks
	 * DEAD, which each caller turns into an exception.
	 */
	private static void resynch(TransmitState txState) {
		if (txState.retriesLeft == 0) {
			txState.channel.state = TransferState.DEAD;
		} else {
			txState.retriesLeft -= 1;
			txState.channel.recvSeq = 0;
			txState.channel.sendSeq = 0;
			txState.result = createBlock(txState.channel, txState.buffer, txState.address, (byte) 0xC0, null, null);
			txState.channel.state = TransferState.RESYNCH;
			txState.channel.moreData = false;
			// With attempts at 1 the loop's decrement reaches 0 at once, so any further failure
			// goes straight to the next resynch instead of R-block retries.
			txState.attempts = 1;
		}
	}
	
	private static boolean isSBlockResponse(int status) {
		// Bit 0x20 of an S-block PCB marks a response: 0xE1 is a response, 0xC1 a request.
		return (status & 0x20) > 0;
	}

	/* true if none of the reader's exchange level feature bits (0x70000) is set */
	public static boolean isCharacterLevel(CcidTerminal terminal) {
		return (terminal.getCcidDescriptor().getFeaturesValue() &0x70000)==0;
	}
	
	/**
	 * Returns the top two PCB bits as a sign-extended byte: (byte)0x80 for R-blocks, (byte)0xC0
	 * for S-blocks, 0 for I-blocks; callers compare against the same casts, so the negative values
	 * match.
	 */
	private static int getBlockType(byte blockType) {
		switch ((byte) (blockType & 0xC0)) {
			case (byte) 0x80:
				return (byte) 0x80; 
			case (byte) 0xC0:
				return (byte) 0xC0;
			default:
				return 0;
		}
	}
	
	/**
	 * R-blocks carry N(R) in bit 4, I-blocks N(S) in bit 6; e.g. 0x90 yields 1 and 0x40 yields 1.
	 */
	private static int getSequenceNumber(int pcb) {
		switch ((byte) (pcb & 0xC0)) {
			case (byte) 0x80:
				return pcb >> 4 & 0x01;
			case (byte) 0xC0: //sblock, has no sequence number
				return 0;
			default:
				return pcb >> 6 & 0x01;
		}
	}
		
	  /**
     * Transmit bytes over terminal and returns the response data
     * 
     * @param state the T=1 state of the reader
     * @param sendBuffer the bytes to send
     * @param responseLength maximum length of the response
     * @param channel the channel to use
     * @return the response data
     * @throws CardProtocolException if an error occured during the transmission
     */
    public final byte[] transmit(T1State state, byte[] sendBuffer, int responseLength, CcidSlot channel) throws CardProtocolException {
        // txState.channel holds the T1State, not the slot; resynch reaches the link state through
        // it.
        TransmitState txState = new TransmitState(this);
        txState.buffer = new byte[259];
        txState.channel = state;
        txState.address = 0x00;
        // Holds the single-byte payload of an S-block response (IFS or WTX value).
        byte sBuffer[] = new byte[5];
        // Response capacity is fixed here; more card data than responseLength ends the call with
        // an overrun exception.
        byte[] responseBuffer = new byte[responseLength];

        int chunkLength;
        if (sendBuffer.length == 0) {
        	throw new CardProtocolException("sendBuffer length == 0");
        }
        
        if (state.state == TransferState.DEAD) {
        	DebugLog.logCcid("T=1 4a. Reset card first.");
        	throw new CardProtocolException("T=1 internal error 4b");
        }

        //prepare channel for sending data
        state.state = TransferState.SENDING;
        
        // initialize
        txState.attempts = state.maxRetries;
        // Three resynchronisation tries per command, separate from the per-block counter attempts.
        txState.retriesLeft = 3;
        
        BlockBuffer d = new BlockBuffer();
        d.wrap(sendBuffer);
        BlockBuffer r = new BlockBuffer();
        r.setBuffer(responseBuffer);
        
        int pos;
        int[] len = new int[1];
        // chunkLength remembers how many bytes the first I-block carried, so they can be skipped
        // once acknowledged.
        pos = createBlock(state, txState.buffer, txState.address, (byte) 0x00, d, len);
        chunkLength = len[0];

        while (true) {
        	// Decremented before each exchange, so a counter of 0 after a failure means this
        	// block's retries are used up.
        	txState.attempts -= 1;
        	
        	//transmit
        	txState.result = transceiveInternal(state, txState.buffer, pos, txState.buffer.length, channel);

            // A parity error is handled like a corrupt block: repeat the last R-block, or request
            // retransmission with R-block 0x81, which signals a parity or checksum error.
            if (txState.result == -2) {
		    //transceive failed
			    DebugLog.logCcid("T1 Parity error");
		    
        		if (txState.attempts == 0) {
        			resynch(txState);
        			if (txState.channel.state == TransferState.DEAD) {
        				DebugLog.logCcid("Parity error: T=1 6a");
        				throw new CardProtocolException("Parity error: T=1 6a");
        			}
        			continue;
        		}
        		
        		// request retransmit
        		if ((byte) 0x80 == getBlockType(state.lastHeader[1])) {
        			pos = prepareRBlock(state, txState.buffer);
        		} else {
        			pos = createBlock(state, txState.buffer, txState.address, (byte) 0x81, null, null);
        		}
                continue;
            } 
        	
            // Any other negative result is a transport failure and kills the link without retry.
            if (txState.result < 0) {
        		//transceive failed
        		state.state = TransferState.DEAD;
                DebugLog.logCcid("T=1 transceive failed 8a");
                throw new CardProtocolException("T=1 transceive failed 8a");
            }
            //transceive success
            
            if (txState.buffer[0] == swapNibbles(txState.address) && txState.buffer[2] != (byte) 0xFF) {
            	
        		if (!T1State.isChecksumValid(state, txState.buffer, txState.result)) {
        			DebugLog.logCcid("T1 checksum failed for "+ByteUtil.toHex(txState.buffer, 0, txState.result));
        			if (txState.attempts == 0) {
        				resynch(txState);
        				if (txState.channel.state == TransferState.DEAD) {
        					DebugLog.logCcid("checksum failed: T=1 12a");
        					throw new CardProtocolException("checksum failed: T=1 12a");
        				}
        				continue;
        			}
        			
        			// request retransmit
                    if ((byte) 0x80 == getBlockType(state.lastHeader[1])) {
                    	pos = prepareRBlock(state, txState.buffer);	
                    } else {
                    	pos = createBlock(state, txState.buffer, txState.address, (byte) 0x81, null, null);
                    }
                    
        			continue;
        		}
        		
        	// card is ready
            byte b = txState.buffer[1];
			switch (getBlockType(b)) {

				case (byte) 0x80:
		            // R-Block received
					if (txState.buffer[2] == 0 && (b & 0x20) == 0) {
						// Outside a chain, an N(R) different from sendSeq is an error, while an
						// equal N(R) asks for the current I-block again, which is rebuilt below
						// from the unskipped bytes in d.
						if (getSequenceNumber(b) != state.sendSeq && !state.moreData) {
							DebugLog.logCcid("received: " + getSequenceNumber(b) + ", expected: " + state.sendSeq
									+ ", moreData: " + state.moreData);
							if (txState.attempts == 0) {
								resynch(txState);
								if (txState.channel.state == TransferState.DEAD) {
									DebugLog.logCcid("Wrong seq number. T=1 16a");
									throw new CardProtocolException("Wrong seq number. T=1 16a");
								}
								continue;
							}
							if ((byte) 0x80 == getBlockType(state.lastHeader[1])) {
								pos = prepareRBlock(state, txState.buffer);
								continue;
							}
							DebugLog.logCcid("R-Block required 18a");
							pos = createBlock(state, txState.buffer, txState.address, (byte) 0x82, null, null);
							continue;
						}
						
						// While a chained response is arriving, an R-block from the card is
						// answered by repeating the acknowledgement.
						if (state.state == TransferState.RECEIVING) {
							// acknowledge the received chunk again
							if ((byte) 0x80 == getBlockType(state.lastHeader[1])) {
								pos = prepareRBlock(state, txState.buffer);
								continue;
							}
							pos = createBlock(state, txState.buffer, txState.address, (byte) 0x80, null, null);
							break;
						}
						
						// previous chunk acknowledged -> advance
						if (getSequenceNumber(b) != state.sendSeq) {
							d.skip(chunkLength);
							chunkLength = 0;
							state.sendSeq ^= 1;
						}
						
						// With no data left there is nothing to answer the R-block with, so the
						// link is resynchronised.
						if (d.available() == 0) {
							resynch(txState);
							if (txState.channel.state == TransferState.DEAD) {
								DebugLog.logCcid("No more data available. T=1 20a");
								throw new CardProtocolException("No more data available. T=1 20a");
							}
							continue;
						}
						
		            	// send next block
						pos = createBlock(state, txState.buffer, txState.address, (byte) 0x00, d, len);
						chunkLength = len[0];
						break;
					}
					
					DebugLog.logCcid("R-Block required");
	        		if (txState.attempts == 0) {
	    				resynch(txState);
	    				if (txState.channel.state == TransferState.DEAD) {
	    					DebugLog.logCcid("R-Block 2 T=1 14a");
	    					throw new CardProtocolException("R-Block 2 T=1 14a");
	    				}
	    				continue;
	        		}
	        		// request retransmit
	                if ((byte) 0x80 == getBlockType(state.lastHeader[1])) {
	                	pos = prepareRBlock(state, txState.buffer);	
	                } else {
	                	pos = createBlock(state, txState.buffer, txState.address, (byte) 0x82, null, null);
	                }
	                continue;
					
	            case (byte) 0xC0: 
	                //S-Block received
	            	if (isSBlockResponse(b) && state.state == TransferState.RESYNCH) {
	            		// perform resynch
	            		DebugLog.logCcid("S-Block response received 26a");
						state.state = TransferState.SENDING;
						txState.retriesLeft = 3;
						txState.attempts = state.maxRetries;
						r.setBuffer(responseBuffer);
			        	pos = createBlock(state, txState.buffer, txState.address, (byte) 0x00, d, len);
			        	chunkLength = len[0];
						continue;
	            	}
	            	// wrong block
	            	if (isSBlockResponse(b)) {
	            		// invalid response
	            		if (txState.attempts == 0) {
	        				resynch(txState);
	        				if (txState.channel.state == TransferState.DEAD) {
	        					DebugLog.logCcid("S response. T=1 28a");
	        					throw new CardProtocolException("S response. T=1 28a");
	        				}
	        				continue;
	                	}
	            		// request retransmit
	            		if ((byte) 0x80 == getBlockType(state.lastHeader[1])) {
	                    	pos = prepareRBlock(state, txState.buffer);
	                    	continue;
	                    }
	                    DebugLog.logCcid("wrong response S-BLOCK received 30a");
	                    pos = createBlock(state, txState.buffer, txState.address, (byte) 0x82, null, null);
	            		continue;
	            	}
	            		            	
	            	// process S block
	            	BlockBuffer blockBuffer = new BlockBuffer();
                    blockBuffer.setBuffer(sBuffer);
	            	DebugLog.logCcid("S-Block request received 32a");
	            	
                	// The low four bits select the request; each accepted request breaks to the
                	// shared answer below, which echoes the type with 0xE0 set, e.g. IFS request
                	// 0xC1 is answered by 0xE1 carrying the same size.
                	switch (b & 0x0F) {
                		case 0x00: //RESYNCH request
                		{
                			// validate structure
		            		if (txState.buffer[2] != 0) {
		            			// invalid length
		            			DebugLog.logCcid("Wrong length: 0x"+ByteUtil.byteToHex(txState.buffer[2]));
	                        	pos = createBlock(state, txState.buffer, txState.address, (byte) 0x82, null, null);
		            			continue;
		            		}
		            		
		            		// perform resynch
		            		DebugLog.logCcid("Resync requested");
    						resynch(txState);
		        			if (txState.channel.state == TransferState.DEAD) {
		        				DebugLog.logCcid("Resync requested. T=1 34a");
		        				throw new CardProtocolException("Resync requested. T=1 34a");
		        			}
    						continue;
                		}
                		case 0x01: //IFS request
                		{
		            		if (txState.buffer[2] != 1) {
		            			// invalid length
		            			DebugLog.logCcid("Wrong length: 0x"+ByteUtil.byteToHex(txState.buffer[2]));
	                        	pos = createBlock(state, txState.buffer, txState.address, (byte) 0x82, null, null);
		            			continue;
		            		}
		            		
		            		DebugLog.logCcid("CT sent S-block with ifs=0x" + ByteUtil.byteToHex(txState.buffer[3]));
		            		
		            		// An ifs of 0 would make createBlock emit empty chained I-blocks, so
		            		// it forces a resynch instead.
		            		if (txState.buffer[3] == 0) {
	                    		resynch(txState);
	                    		if (txState.channel.state == TransferState.DEAD) {
	                    			String str = "CT sent sblock with ifs " + "0x" + ByteUtil.byteToHex(txState.buffer[3])+". T=1 dead";
	                    			DebugLog.logCcid(str);
	                    			throw new CardProtocolException(str);
	                    		}
	                    		continue;
	                    	}

		                	// Later I-blocks are cut to this size; it stays a signed byte and
		                	// createBlock masks it, so 0xFE means 254.
		                	state.ifs = txState.buffer[3];

		                	blockBuffer.appendByte(txState.buffer[3]);
		                  
		                	break;
                		}
                		case 0x02: //ABORT request
                		{
		            		// An abort is only answered with an empty abort response; the loop
		            		// then carries on.
		            		if (txState.buffer[2] != 0) {
		            			// invalid length
		            			DebugLog.logCcid("Wrong length: " + ByteUtil.byteToHex(txState.buffer[2]));
	                        	pos = createBlock(state, txState.buffer, txState.address, (byte) 0x82, null, null);
		            			continue;
		            		}
		            		
	            			DebugLog.logCcid("abort requested 36a");
		                	break;
                		}
                		case 0x03: //WTX request
                		{
		            		if (txState.buffer[2] != 1) {
		            			// invalid length
		            			DebugLog.logCcid("Wrong length: 0x"+ByteUtil.byteToHex(txState.buffer[2]));
	                        	pos = createBlock(state, txState.buffer, txState.address, (byte) 0x82, null, null);
		            			continue;
		            		}
		            		
		            		DebugLog.logCcid("CT sent S-block with wtx=0x" + ByteUtil.byteToHex(txState.buffer[3]));
		            		
		            		// Applied to the timeout of the next exchange only and cleared in
		            		// transceiveInternal; e.g. 0x05 waits five times as long.
		            		state.waitTimeExtension = txState.buffer[3];
		                  
		                	blockBuffer.appendByte(txState.buffer[3]);
		                  
		                	break;
                		}
                		default: {
                			// unknown S-block
                			DebugLog.logCcid("T=1: Unknown S block type 0x" + ByteUtil.intToHex(b & 0x0F));
                			resynch(txState);
			        		if (txState.channel.state == TransferState.DEAD) {
			        			String str = "Unknown S block type 0x" + ByteUtil.intToHex(b & 0x0F)+". T=1 38a";
			        			DebugLog.logCcid(str);
			        			throw new CardProtocolException(str);
			        		}
			        		continue;
                		}
                	}
                	
                	// answer with the matching S-block response
                	pos = createBlock(state, txState.buffer, txState.address, (byte) ((b & 0x0F) | 0xE0), blockBuffer, null);
					break;

				// The card's first I-block implicitly acknowledges the last sent chunk, so it is
				// dropped from d and sendSeq toggles before switching to RECEIVING.
				case 0x00:
	                //I-Block received
	            	if (state.state == TransferState.SENDING) {
		            	// in sending mode -> switch to receiving mode
		            	DebugLog.logCcid("T1 sending");
		            	d.skip(chunkLength);
						chunkLength = 0;
		            	state.sendSeq ^= 1;
	            	}
	            	state.state = TransferState.RECEIVING;
	            	
	            	// expected different block?
	            	if (getSequenceNumber(b) != state.recvSeq) {
	            		DebugLog.logCcid("wrong nr");
	            		//request repeat after resending
	                	if (txState.attempts == 0) {
	        				resynch(txState);
	        				if (txState.channel.state == TransferState.DEAD) {
	        					DebugLog.logCcid("Expected different block. T=1 22a");
	        					throw new CardProtocolException("Expected different block. T=1 22a");
	        				}
	        				continue;
	                	}
	                	pos = createBlock(state, txState.buffer,  txState.address, (byte) 0x82, null, null);
	                    continue;
	            	}
	            	
					// Toggled before the copy so the next acknowledgement names the following
					// block.
					state.recvSeq ^= 1;
					//copy data to responsebuffer
					int dataLength = txState.buffer[2] & 0xFF;
					byte[] blockData = new byte[dataLength];
					System.arraycopy(txState.buffer, 3, blockData, 0, dataLength);
		        	// E.g. responseLength 256 with 250 bytes collected overflows on a 10-byte
		        	// block, which is fatal.
		        	if (r.append(blockData, dataLength) < 0) {
		        		DebugLog.logCcid("buffer overrun by "+(dataLength-(r.data.length-r.fill))+" bytes");
		        		state.state = TransferState.DEAD;
		        		DebugLog.logCcid("Buffer overrun. T=1 24a");
		        		throw new CardProtocolException("Buffer overrun. T=1 24a");
		        	}

					// Without the chaining bit this is the last block; the collected bytes sit at
					// the front of responseBuffer because r never advances its offset.
					if ((b & 0x20) == 0) {
						byte[] rdata = new byte[r.available()];
						System.arraycopy(responseBuffer, 0, rdata, 0, rdata.length);
						return rdata;
					}
					
					// more data -> acknowledge
					pos = createBlock(state, txState.buffer, txState.address, (byte) 0x80, null, null);
					break;

		        default: break;
			}
			
			// Reached only after the switch breaks with a new frame, so each step of progress
			// restores the full per-block retry count.
			txState.attempts = state.maxRetries;
			continue;
            }
            
    		//wrong nad or invalid length
            DebugLog.logCcid("R-BLOCK required");
    		// A reply with the wrong address or the 0xFF length byte costs a retry like any
    		// corrupt block.
    		if (txState.attempts == 0) {
				resynch(txState);
				if (txState.channel.state == TransferState.DEAD) {
					DebugLog.logCcid("R-Block T=1 10a");
					throw new CardProtocolException("R-Block T=1 10a");
				}
				continue;
    		}
    	
    		// request retransmit
            if ((byte) 0x80 == getBlockType(state.lastHeader[1])) {
            	pos = prepareRBlock(state, txState.buffer);	
            } else {
            	pos = createBlock(state, txState.buffer, txState.address, (byte) 0x82, null, null);
            }
		}
	}
}
