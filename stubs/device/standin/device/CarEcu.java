// Stand-in for one control unit on the car's CAN bus behind the dongle. It answers what the dongle
// passes through for obdw/canw/udsw: OBD-II service 01 (current data, from the car model of
// EmulatedDongle), 03/07 (stored/pending trouble codes), 04 (clear), and the UDS/KWP trouble-code
// services 19 (read) and 14 (clear). Frames are a length byte followed by that many bytes.
package standin.device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class CarEcu {
	final int reqAddr;
	final int resAddr;
	final List<String> stored = new ArrayList<>();
	final List<String> pending = new ArrayList<>();
	private final int[] pids;
	private final EmulatedDongle car;

	/** pids: the service 01 data PIDs it supports, ascending (the bitmap PIDs follow from them). */
	CarEcu(EmulatedDongle car, int reqAddr, int[] pids, String... stored) {
		this.car = car;
		this.reqAddr = reqAddr;
		this.resAddr = reqAddr + 8;
		this.pids = pids;
		this.stored.addAll(Arrays.asList(stored));
	}

	/**
	 * The reply to a request frame, or null when the unit stays silent. condensed: the dongle's
	 * DTC-list mode, a 19 reply as count and two bytes a code, the shape 03 has.
	 */
	byte[] answer(byte[] req, boolean condensed) {
		if (req.length < 2) return null;
		int sid = req[1] & 0xff;
		switch (sid) {
			case 0x01:
				return req.length < 3 ? null : currentData(req[2] & 0xff);
			case 0x03:
				return codeList(0x43, stored);
			case 0x07:
				return codeList(0x47, pending);
			case 0x19:
				if (condensed) return codeList(0x59, stored);
				// ReadDTCInformation: sub-function, availability mask, then 3 bytes and a status a code
				byte[] f = new byte[4 + stored.size() * 4];
				f[0] = (byte) (f.length - 1);
				f[1] = 0x59;
				f[2] = req.length > 2 ? req[2] : 0x02;
				f[3] = (byte) 0xff;
				for (int i = 0; i < stored.size(); i++) {
					int c = code(stored.get(i));
					f[4 + i * 4] = (byte) (c >> 8);
					f[5 + i * 4] = (byte) c;
					f[7 + i * 4] = 0x08;
				}
				return f;
			case 0x04:
			case 0x14:
				// conditionsNotCorrect while the car moves
				if (car.speed() > 0) return frame(0x7f, sid, 0x22);
				stored.clear();
				pending.clear();
				car.codesCleared();
				return frame(sid + 0x40);
			case 0x3e:
				return frame(0x7e, 0);
			default:
				return frame(0x7f, sid, 0x11);
		}
	}

	private byte[] codeList(int rsid, List<String> codes) {
		int[] f = new int[2 + codes.size() * 2];
		f[0] = rsid;
		f[1] = codes.size();
		for (int i = 0; i < codes.size(); i++) {
			int c = code(codes.get(i));
			f[2 + i * 2] = c >> 8;
			f[3 + i * 2] = c & 0xff;
		}
		return frame(f);
	}

	/** "P0101" → 0x0101, "C0035" → 0x4035: the letter in the top two bits, then four hex digits. */
	static int code(String dtc) {
		return "PCBU".indexOf(dtc.charAt(0)) << 14 | Integer.parseInt(dtc.substring(1), 16);
	}

	private boolean supports(int pid) {
		return Arrays.binarySearch(pids, pid) >= 0;
	}

	private byte[] currentData(int pid) {
		if (pid % 0x20 == 0) {
			// support bitmap of PIDs pid+1..pid+31; the last bit says a later range exists
			long bits = 0;
			for (int p : pids) {
				if (p > pid) bits |= p < pid + 0x20 ? 1L << (pid + 0x20 - p) : 1;
			}
			if (pid > 0 && bits == 0) return null;
			return frame(0x41, pid, (int) (bits >> 24) & 0xff, (int) (bits >> 16) & 0xff, (int) (bits >> 8) & 0xff, (int) bits & 0xff);
		}
		if (!supports(pid)) return null;
		int rpm = car.rpm();
		int speed = car.speed();
		switch (pid) {
			case 0x01:
				return frame(0x41, pid, (stored.isEmpty() ? 0 : 0x80) | stored.size(), 0x07, 0xe5, 0x00);
			case 0x04:
				return frame(0x41, pid, rpm == 0 ? 0 : (18 + speed / 4) * 255 / 100);
			case 0x05:
				return frame(0x41, pid, car.coolant() / 10 + 40);
			case 0x0c:
				return frame(0x41, pid, rpm * 4 >> 8, rpm * 4 & 0xff);
			case 0x0d:
				return frame(0x41, pid, speed);
			case 0x0f:
			case 0x46:
				return frame(0x41, pid, 20 + 40);
			case 0x11:
				return frame(0x41, pid, rpm == 0 ? 0 : (12 + speed / 5) * 255 / 100);
			case 0x1f: {
				int s = car.engineSeconds();
				return frame(0x41, pid, s >> 8 & 0xff, s & 0xff);
			}
			case 0x2f:
				return frame(0x41, pid, car.fuelPercent() * 255 / 100);
			case 0x31: {
				int km = car.kmSinceClear();
				return frame(0x41, pid, km >> 8 & 0xff, km & 0xff);
			}
			case 0x42: {
				int mv = car.batteryDeciVolts() * 100;
				return frame(0x41, pid, mv >> 8, mv & 0xff);
			}
			default:
				return null;
		}
	}

	private static byte[] frame(int... bytes) {
		byte[] f = new byte[bytes.length + 1];
		f[0] = (byte) bytes.length;
		for (int i = 0; i < bytes.length; i++) f[i + 1] = (byte) bytes[i];
		return f;
	}
}
