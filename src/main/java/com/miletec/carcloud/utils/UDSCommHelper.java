/*
 * Sends UDS diagnostic requests to vehicle ECUs as text commands through
 * ICruzplusService.sendVCommMsgs and turns the text reply back into bytes. writeUDSMessage builds
 * an "obdw" or "udsw" command, depending on the flag set by setUDSDevType, checks the reply and
 * returns its payload. queryDTC, queryRawDTC and clearDTC sit on top of it, retrying or reading
 * UDS positive and negative responses and throwing the nested exception types. UDSDTCDecoder turns
 * DTC response bytes into P, C, B or U code strings, and getErrDescription names UDS negative
 * response codes.
 */
package com.miletec.carcloud.utils;

import android.os.RemoteException;

import com.miletec.cruzplus.serv.ICruzplusService;

import java.util.ArrayList;

public class UDSCommHelper {
	/**
	 * Defaults to false, so "udsw" commands are sent until setUDSDevType(true) is called.
	 */
	private boolean _isDevOldIntensive = false;
	
	public void setUDSDevType(boolean isOldIntensiveType) {
		_isDevOldIntensive = isOldIntensiveType;
	}
	
	public byte[] writeUDSMessage(ICruzplusService svc, int targetECUAddr, int sourceAddr, byte[] msgs) throws RemoteException, IllegalResponseException, IllegalArgumentException {
		return writeUDSMessage(svc, targetECUAddr, sourceAddr, msgs, null);
	}
	
	public byte[] writeUDSMessage(ICruzplusService svc, int targetECUAddr, int sourceAddr, byte[] msgs, String flags) throws RemoteException, IllegalResponseException, IllegalArgumentException {
		// A null hex string means msgs could not be converted, which is treated as a caller error.
		String hexString = ByteArrayHelper.bytesToHexString(msgs, true);
		if(hexString == null)
			throw new IllegalArgumentException("bad msgs array format [" + msgs + "]");
		
		String queryResult;
		
		if(_isDevOldIntensive) {
			// This form sends neither sourceAddr nor flags; %x writes addresses as lowercase hex
			// without a prefix, so 0x7E0 becomes "7e0".
			queryResult = svc.sendVCommMsgs(String.format("obdw %x %s", new Object[]{ targetECUAddr, hexString }));
		}
		else {
			if ( flags != null ) {
				queryResult = svc.sendVCommMsgs(String.format("udsw %x/%x !%s %s", new Object[]{ targetECUAddr, sourceAddr, flags, hexString}));
			} else {
				queryResult = svc.sendVCommMsgs(String.format("udsw %x/%x %s", new Object[]{ targetECUAddr, sourceAddr, hexString }));
			}
		}
		
		// Reply handling: null means not connected, a leading "-" is a communication error, and
		// "+" shorter than 3 characters means the ECU sent no data, returned as null.
		if(queryResult == null)
			throw new IllegalResponseException("not connected");   // null 반환은 연결되지 않은 상태이다.
		else if(queryResult.startsWith("-")) { // 이것은 통신측의 비정상 상황이다.
			throw new IllegalResponseException("bad return '" + queryResult + "'");  
		}
		else if(queryResult.startsWith("+")&&(queryResult.length()<3)) {
			 // + 이고 길이가 3 미만이면 ECU로 부터 응답 데이터를 받지 못했다는 의미이다.
			return null;
		}
		else {	// 응답 주소를 확인하고 데이터 부분을 바이트 배열로 변환한다.
			try {
				// Worked example: reply "+ 7e8 62 f1 90" gives a space at index 5, address text
				// "7e8" from index 2, and data "62 f1 90".
				int resPos = queryResult.indexOf(' ', 2);
				int responseAddr = Integer.parseInt(queryResult.substring(2, resPos), 16);
				// The replying address must equal sourceAddr, so callers pass the address the ECU
				// answers from.
				if(responseAddr != sourceAddr)
					throw new IllegalResponseException("bad res addr (res:'" + queryResult + "')");
					
				String dataPart = queryResult.substring(resPos+1);
				// Each byte takes two hex digits plus a separator, with no separator after the
				// last: "62 f1 90" has 8 characters and (8+1)/3 gives 3 bytes.
				int byteLenResp = (dataPart.length() + 1) / 3; 
				byte[] buf = new byte[byteLenResp];
				ByteArrayHelper.copyHexStringToBytesArray(buf, dataPart, true);
				return buf;
			}
			catch(Exception ex) {
				// Any failure here, including parse errors and the address mismatch above, is
				// rethrown with the raw reply attached.
				throw new IllegalResponseException(ex.getMessage() + "(res:'" + queryResult + "')", ex);
			}
		}
	}

	// DTC를 조회해서 코드 문자열로 디코딩한다. 응답이 없으면 한 번 더 요청한다.
	public String[] queryDTC(ICruzplusService svc, int targetECUAddr, int sourceAddr, byte[] msg) throws RemoteException, IllegalResponseException, IllegalArgumentException { 
		byte[] response;
		
		// A null reply, meaning no ECU data, gets exactly one retry with the same flags.
		response = this.writeUDSMessage(svc, targetECUAddr, sourceAddr, msg, "700|60|p");
		if ( response == null ) {
			response = this.writeUDSMessage(svc, targetECUAddr, sourceAddr, msg, "700|60|p");
		}

		// A first byte below 2 counts as no response; 0x7F at index 1 is the UDS negative response
		// marker.
		if(response == null || response[0] < 2) 
			throw new UDSResponseNoneException("no response");
		else if(response[1] == 0x7F) { 
			throw new UDSResponseErrorException(String.format("unsupport(res:'%s')", ByteArrayHelper.bytesToHexString(response, true)));
		}

		// The decoder reads the DTC count at index 2 and code pairs from index 3.
		return this.UDSDTCDecoder.decode(response);
	}
	
	// DTC 응답 메시지 전체를 그대로 반환한다.
	public byte[] queryRawDTC(ICruzplusService svc, int targetECUAddr, int sourceAddr, byte[] msg) throws RemoteException, IllegalResponseException, IllegalArgumentException { 
		byte[] response;
		
		response = this.writeUDSMessage(svc, targetECUAddr, sourceAddr, msg, "700|100|p");
		if ( response == null ) {
			response = this.writeUDSMessage(svc, targetECUAddr, sourceAddr, msg, "700|100|p");
		}

		if(response == null || response[0] < 2)
			throw new UDSResponseNoneException("no response");
		else {
			byte rescode = response[1];
			byte svcid = response[2];

			// A 0x7F reply that names the request's own service id (msg[1]) is returned to the
			// caller rather than thrown.
			if(rescode == 0x7F && svcid != msg[1])
				throw new UDSResponseErrorException(String.format("unsupport(res:'%s')", ByteArrayHelper.bytesToHexString(response, true)));
			
			return response;
		}
	}

	// DTC 삭제 요청
	public byte[] clearDTC(ICruzplusService svc, int targetECUAddr, int sourceAddr, byte[] msg) throws RemoteException,IllegalResponseException { 
		byte[] response;
		
		response = this.writeUDSMessage(svc, targetECUAddr, sourceAddr, msg, "300|60|p");

		if(response == null || response[0] < 1)
			throw new UDSResponseNoneException("no response");
		else {
			// [1]이 요청 서비스 ID + 0x40 이면 정상 응답이다.
			byte rescode = response[1];
			// msg[1] is read as the request service id, matching the response layout where index 1
			// holds the response code.
			byte reccode = msg[1];

			// A UDS positive response id is the request id plus 0x40, so a request with id 0x14
			// succeeds on 0x54.
			if(rescode == reccode + 0x40) 
				return response; // return normal
			else if((rescode == 0x7F) && (response[2] == reccode)) {
				// Masking makes the signed byte unsigned so it can be compared with 0x78 and
				// formatted.
				int errcode = response[3] & 0x0ff;
				if ( errcode == 0x78 ) { // 응답 대기(0x78)도 성공으로 처리한다.
					return response;
				} else {
					String description = "clear fail errcode:"+String.format("0x%02x",errcode);
					throw new UDSResponseErrorException(errcode, description); 
				}
			}
			else
				throw new UDSResponseErrorException("clear fail exception:"+(int)msg[1]); 
		}		
	}	
	
	/**
	 * Inner non-static class, so instances carry an enclosing UDSCommHelper; the error code stays
	 * 0 when only a message is given.
	 */
	public class UDSResponseErrorException extends IllegalResponseException { 
		int _errcode = 0; 
		public UDSResponseErrorException(String detailmessage) { 
			super(detailmessage);			 
		} 
		
		public UDSResponseErrorException(int errcode, String detailmessage) {
			super(detailmessage); 
			_errcode = errcode;			 
		} 
		
		public int getUDSRespErrorCode() {
			return _errcode;
		}
	}

	public class UDSResponseNoneException extends IllegalResponseException {
		public UDSResponseNoneException(String detailmessage) {
			super(detailmessage);			
		}
		
		public UDSResponseNoneException(String detailmessage, Throwable cause) {
			super(detailmessage, cause);			
		}		
	}			

	private static final boolean _trace = false;

	public interface DTCDecoder {
		public String[] decode(byte[] msgs);
	}

	/**
	 * Shared stateless instance; decode keeps no state between calls.
	 */
	public static final DTCDecoder UDSDTCDecoder = new UDSDtcDecoder();
	
	private static class UDSDtcDecoder implements DTCDecoder {
		@Override
		public String[] decode(byte[] msgs) {
			// Worked example: bytes 0x41 0x23 give 0x4123; the top two bits, 01, select 'C', and
			// the low 14 bits, 0x0123, give "C0123".
			byte nDTC = msgs[2];
			ArrayList<String> buffer = new ArrayList<String>();
			
			try {	
				for ( int i = 0; i < nDTC; i++) { 
					int index = i * 2;
					int arry_index=3+index;
					int dtc_bytes = (((0x0ff & msgs[arry_index])<<8)&0xff00) | (0x00ff & ((msgs[arry_index+1])&0xff)); 
					char type = 0; // P0, C1, B2, U3
					switch((0xC000&dtc_bytes)>>14) {
					case 0:
						type = 'P';
						break;
					case 1:
						type = 'C';
						break;
					case 2:
						type = 'B';
						break;
					case 3:
						type = 'U';
						break;
					}
					int codeNumber = (0x3FFF)&dtc_bytes; // 유형 비트를 제외한 코드 번호
					// %C writes the type letter in upper case and %04X pads the code to four
					// uppercase hex digits.
					String dtcInfo = String.format("%C%04X", type, codeNumber);
					buffer.add(dtcInfo);
				}
				
				// A count of zero or below gives null; because the count is a signed byte, values
				// of 0x80 and up are negative, so the loop never runs and null is returned.
				if(nDTC <= 0)
					return null;
				
				String[] resultStrArray = new String[nDTC];
				buffer.toArray(resultStrArray);
								
				return resultStrArray;
			} finally {
				// Clearing runs after the list has been copied into the returned array, so the
				// result is unaffected.
				buffer.clear();
			}
		}
	}

	/**
	 * Maps UDS negative response codes to text; any other code is reported in hex, so 0x7e gives
	 * "unknown errcode '0x7e'".
	 */
	public static String getErrDescription(int errcode) {
		String description = null;
		
		switch(errcode){	// UDS 정의 에러 코드 검색.
			case 0x11 : description = "ServiceNotSupported";					break;
			case 0x12 : description = "subfunctionNotSupported-InvalidFormat";  break;
			case 0x13 : description = "incorrectMessagelengthOrInvalidFormat";  break;	
			case 0x21 : description = "Busy - Repeat Request";              	break;					
			case 0x22 : description = "conditionsNotCorrect";                  break;
			case 0x24 : description = "requestSequenceError";                   break;
			case 0x31 : description = "requestOutOfRange";                      break;
			case 0x33 : description = "securityAccessDenied";                   break;
			case 0x35 : description = "InvalidKey";                    			break;
			case 0x36 : description = "ExceednumberOfAttempts";                break;
			case 0x37 :	description = "RequiredTimeDelayNotExpired";            break;
			case 0x72 : description = "generalProgrammingFailure";              break;
			case 0x78 : description = "requestCorrectlyReceived-ResponsePending";break;
			case 0x91 :	description = "systemSecretKeyAlreadyProgrammed";        break;
			case 0x80 :	description = "Service Not Supported in Active Diagnostic Session.";  break;
			case 0x23 : description = "Routine Not Complete or Service in Progress."; break;
			default	:	description = String.format("unknown errcode '0x%x'",errcode);
		}		
		
		
		return description;
	}		
}
