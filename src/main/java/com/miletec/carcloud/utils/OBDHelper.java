/*
 * Turns raw OBD-II PID responses into display text. A static table of OBDCode entries pairs each
 * pid with English and Korean names, units and a valuator, and a shared pid-keyed HashMap built
 * from that table serves the lookups. findOBDName fills the map on first use when it is empty, but
 * calculateOBDValueStr only reads it, so it returns null for every pid until the constructor or
 * findOBDName has run. calculateOBDValueStr picks the entry, runs its valuator on the response
 * array, whose value bytes start at index 2, and appends the unit. It turns a missing entry, a
 * null decode or a thrown exception into null.
 */
package com.miletec.carcloud.utils;

import java.util.HashMap;

public class OBDHelper {
	/**
	 * One row of the lookup table: pid is the map key, krname and krunitname take precedence over
	 * name and unitname whenever they are non-null, and valuator decodes the data bytes; a null
	 * valuator makes calculateOBDValueStr fall back to a hex dump.
	 */
	public static class OBDCode
	{
		int pid;
		String name;
		String krname;
		String unitname;
		String krunitname;
		OBDValuator valuator;
		
		/**
		 * Builds an entry without a valuator, which calculateOBDValueStr renders as a hex dump of
		 * the bytes from index 2 with no unit.
		 */
		public OBDCode(int pid, String name, String krname, String unitname, String krunitname)
		{
			this(pid, name, krname, unitname, krunitname, null);
		}
		
		public OBDCode(int pid, String name, String krname, String unitname, String krunitname, OBDValuator valuator)
		{
			this.pid = pid;
			this.name = name;
			this.krname = krname;
			this.unitname = unitname;
			this.krunitname = krunitname;
			this.valuator = valuator;
		}
	}
	
	/**
	 * Decodes one response; implementations get the pid plus the full response array and return
	 * display text without the unit, or null when the pid is not handled, which
	 * calculateOBDValueStr passes on as null.
	 */
	public interface OBDValuator
	{
		String value(int pid, int[] data);
	}
	
	/**
	 * Shared by every table entry; one switch on the pid holds all the formulas. Each case reads
	 * value bytes from data[2] onward and never touches data[0] or data[1]; an array too short for
	 * the case throws ArrayIndexOutOfBoundsException, which calculateOBDValueStr catches. Pids
	 * without a case, such as 0x65 through 0x6F, leave ret null.
	 */
	private final static OBDValuator generalOBDValuator = new OBDValuator() {
		
		@Override
		public String value(int pid, int[] data) {
			String ret = null;
			switch(pid)
			{
				// Support bitmaps: four bytes shown as eight hex digits, e.g. 0xBE,0x1F,0xA8,0x13
				// gives be1fa813.
				case 0:
				case 0x20:
				case 0x40:
				case 0x60:
					ret = String.format("%02x%02x%02x%02x", data[2], data[3], data[4], data[5]);
					break;
				case 0x01:
				{
					int v1 = data[2];
					// Keeps the low seven bits only, so 0x83 gives 3.
					v1 = v1 & 0x7F;
					ret = String.format("%d", v1);
					break;
				}
				case 0x02:
				{
					// Empty value; with this entry's empty unit, the text built by
					// calculateOBDValueStr is a single space.
					ret = "";
					break;
				}
				case 0x03:
				{
					int v2 = data[2];
					ret = String.format("%d", v2);
					break;
				}
				case 0x04:
				{
					int v3 = data[2];
					// Scales 0..255 to 0..100 percent in double math, e.g. 128 gives 50.2.
					ret = String.format("%.1f", 100.0 * (double)v3 / 255);
					break;
				}
				case 0x05:
				{
					int v5 = data[2];
					// Offset of 40: 130 gives 90 and 0 gives -40.
					ret = String.format("%d", v5 - 40);
					break;
				}
				case 0x06:
				case 0x07:
				case 0x08:
				case 0x09:
				{
					// Centres on 128 and scales to roughly ±100, e.g. 128 gives 0.00, 0 gives
					// -100.00 and 192 gives 50.00.
					int v1 = data[2] - 128;
					ret = String.format("%.2f", (double)100 * (double)v1 /128);
					break;
				}
				case 0x0a:
				{
					int v1 = data[2];
					// Scales the single byte by 3, so 100 gives 300.
					ret = String.format("%d", v1 * 3);
					break;
				}
				case 0x0b:
				{
					int v1 = data[2];
					ret = String.format("%d", v1);
					break;
				}
				case 0x0c:
				{
					// Two bytes, high byte first; integer division drops the quarter steps, e.g.
					// 0x1A,0xF8 is 6904 and gives 1726.
					int v1 = data[2] * 256 + data[3];
					ret = String.format("%d", v1 / 4);
					break;
				}
				case 0x0d:
				{
					int v1 = data[2];
					ret = String.format("%d", v1);
					break;
				}
				case 0x0e:
				{
					int v1 = data[2];
					// Integer halving before the offset truncates odd inputs: 131 gives 65 - 64 =
					// 1, the same as 130.
					ret = String.format("%d", v1 / 2 - 64);
					break;
				}
				case 0x0f:
				{
					int v1 = data[2] - 40;
					ret = String.format("%d", v1);
					break;
				}
				case 0x10:
				{
					int v1 = data[2] * 256 + data[3];
					// Hundredths: 500 (0x01,0xF4) gives 5.00.
					ret = String.format("%.2f", (double)v1 / 100);
					break;
				}
				case 0x11:
				{
					int v1 = data[2];
					// Integer math: 128 gives 12800 / 255 = 50 with the fraction dropped, unlike
					// the %.1f form used for 0x04; the later cases using 100 * v / 255 behave the
					// same way.
					ret = String.format("%d", 100 * v1 / 255);
					break;
				}
				case 0x12:
				{
					int v1 = data[2];
					// Tests bits in the order 0x1, 0x2, 0x4, so the lowest set bit wins: 0x3 gives
					// upstream, and a byte with none of these bits gives other.
					ret = String.format("%s", (v1 & 0x1) > 0 ?
												"upstream" : (
												(v1 & 0x2) > 0 ? "downstream" : (
												(v1 & 0x4) > 0 ? "off" : "other")));
					break;
				}
				case 0x13:
				{
					int v1 = data[2];
					// Splits the byte into its high and low nibbles printed in hex, so 0x33 gives
					// 3 3.
					ret = String.format("%x %x", (v1 & 0xf0) >> 4, (v1 & 0xf));
					break;
				}
				case 0x14:
				case 0x15:
				case 0x16:
				case 0x17:
				case 0x18:
				case 0x19:
				case 0x1A:
				case 0x1B:
				{
					// Produces two lines: data[2]/200 as volts, then data[3] centred on 128 as a
					// whole percent. For example, 180 and 192 give 0.9 V and 50 %.
					double v1 = data[2];
					int v2 = (data[3] - 128) * 100 / 128;
					ret = String.format("%.1f V\n%d %%", v1 / 200, v2);
					break;
				}
				case 0x1C:
				{
					int v1 = data[2];
					// Maps the byte to a standard label; any value without a case becomes Other.
					ret = String.format("%s", findOBDType(v1));
					break;
				}
				case 0x1D:
				{
					int v1 = data[2];
					ret = String.format("%x %x", (v1 & 0xf0) >> 4, (v1 & 0xf));
					break;
				}
				case 0x1E:
				{
					int v1 = data[2];
					// Only bit 0 is read; the other bits do not change the result.
					ret = String.format("%s", (v1 & 1) == 1 ? "active" : "inactive");
					break;
				}
				case 0x1F:
				{
					int v1 = data[2] * 256 + data[3];
					ret = String.format("%d", v1);
					break;
				}
				case 0x21:
				{
					int v1 = data[2] * 256 + data[3];
					ret = String.format("%d", v1);
					break;
				}
				case 0x22:
				{
					int v1 = data[2] * 256 + data[3];
					// Scales by 0.079, so 1000 gives 79.00.
					ret = String.format("%.2f", v1 * 0.079);
					break;
				}
				case 0x23:
				{
					// Two-byte value times ten; 0xFFFF gives 655350, well within int range.
					int v1 = (data[2] * 256 + data[3]) * 10;
					ret = String.format("%d", v1);
					break;
				}
				case 0x24:
				case 0x25:
				case 0x26:
				case 0x27:
				case 0x28:
				case 0x29:
				case 0x2A:
				case 0x2B:
				{
					// Two 16-bit values on separate lines, each scaled over 65535: 32768 and 32768
					// give 1.00 and 4.00 V.
					int v1 = data[2] * 256 + data[3];
					int v2 = data[4] * 256 + data[5];
					ret = String.format("%.2f\n%.2f V", v1 * 2.0 / 65535, v2 * 8.0 / 65535);
					break;
				}
				case 0x2C:
				{
					int v1 = data[2];
					ret = String.format("%d", 100 * v1 / 255);
					break;
				}
				case 0x2D:
				{
					int v1 = data[2] - 128;
					// Same centred scaling as pids 0x06 to 0x09.
					ret = String.format("%.2f", (double)100 * (double)v1 / 128);
					break;
				}
				case 0x2E:
				case 0x2F:
				{
					int v1 = data[2];
					ret = String.format("%d", 100 * v1 / 255);
					break;
				}
				case 0x30:
				{
					int v1 = data[2];
					ret = String.format("%d", v1);
					break;
				}
				case 0x31:
				{
					int v1 = data[2] * 256 + data[3];
					ret = String.format("%d", v1);
					break;
				}
				case 0x32:
				{
					int v1 = data[2] * 256 + data[3];
					ret = String.format("%d", v1 / 4);
					break;
				}
				case 0x33:
				{
					int v1 = data[2];
					ret = String.format("%d", v1);
					break;
				}
				case 0x34:
				case 0x35:
				case 0x36:
				case 0x37:
				case 0x38:
				case 0x39:
				case 0x3A:
				case 0x3B:
				{
					int v1 = data[2] * 256 + data[3];
					int v2 = data[4] * 256 + data[5];
					// First value over 32768, second divided by 256 and centred at 128: 0x8000 for
					// both gives 1.0 and 0.0mA on separate lines.
					ret = String.format("%.1f\n%.1fmA", (double)v1/32768, (double)v2/256 - 128);
					break;
				}
				case 0x3C:
				case 0x3D:
				case 0x3E:
				case 0x3F:
				{
					int v1 = data[2] * 256 + data[3];
					// Tenths of a degree minus 40: 4000 (0x0F,0xA0) gives 360.0.
					ret = String.format("%.1f", (double)v1/10 -40);
					break;
				}
				case 0x41:
				{
					// data[2] is not part of the output; the three bytes after it are printed in
					// hex, separated by spaces.
					ret = String.format("%02x %02x %02x", data[3], data[4], data[5]);
					break;
				}
				case 0x42:
				{
					int v1 = data[2] * 256 + data[3];
					// Thousandths: 12500 gives 12.50.
					ret = String.format("%.2f", (double)v1/1000);
					break;
				}
				case 0x43:
				{
					int v1 = data[2] * 256 + data[3];
					// 256 gives 100; integer division truncates values in between.
					ret = String.format("%d", (v1 * 100) / 256);
					break;
				}
				case 0x44:
				{
					int v1 = data[2] * 256 + data[3];
					// 32768 gives 1.000.
					ret = String.format("%.3f", (double)v1 / 32768);
					break;
				}
				case 0x45:
				{
					int v1 = data[2];
					ret = String.format("%d", 100 * v1 / 255);
					break;
				}
				case 0x46:
				{
					int v1 = data[2] - 40;
					ret = String.format("%d", v1);
					break;
				}
				case 0x47:
				case 0x48:
				case 0x49:
				case 0x4A:
				case 0x4B:
				case 0x4C:
				{
					int v1 = data[2];
					ret = String.format("%d", 100 * v1 / 255);
					break;
				}
				case 0x4D:
				case 0x4E:
				{
					// Two-byte count shown as is: 0x01,0x2C gives 300.
					int v1 = data[2] * 256 + data[3];
					ret = String.format("%d", v1);
					break;
				}
				case 0x4F:
				{
					// Prints the first three bytes as they are and the fourth multiplied by 10,
					// comma separated to line up with the four comma-separated units of this
					// entry.
					ret = String.format("%d,%d,%d,%d", data[2], data[3], data[4], 10 * data[5]);
					break;
				}
				case 0x50:
				{
					// Byte times ten: 25 gives 250.
					ret = String.format("%d", 10 * data[2]);
					break;
				}
				case 0x51:
				{
					ret = String.format("%d", data[2]);
					break;
				}
				case 0x52:
				{
					ret = String.format("%d", 100 * data[2] / 255);
					break;
				}
				case 0x53:
				{
					int v1 = data[2] * 256 + data[3];
					// Divides by 200: 1000 gives 5.000.
					ret = String.format("%.3f", (double)v1 / (double)200);
					break;
				}
				case 0x54:
				{
					int v1 = data[2] * 256 + data[3];
					// Subtracts 32767 from the two-byte value, so 32767 gives 0 and 0 gives
					// -32767.
					ret = String.format("%d", v1 - 32767);
					break;
				}
				case 0x55:
				case 0x56:
				case 0x57:
				case 0x58:
				{
					// Same result as the 0x06 group, with the multiply done in int before
					// dividing.
					int v1 = (data[2] - 128) * 100;
					ret = String.format("%.2f", (double)(v1)/128);
					break;
				}
				case 0x59:
				{
					int v1 = (data[2] * 256 + data[3]) * 10;
					ret = String.format("%d", v1);
					break;
				}
				case 0x5A:
				{
					ret = String.format("%d", 100 * data[2] / 255);
					break;
				}
				case 0x5B:
				{
					ret = String.format("%d", 100 * data[2] / 255);
					break;
				}
				case 0x5C:
				{
					ret = String.format("%d", data[2] - 40);
					break;
				}
				case 0x5D:
				{
					int v1 = data[2] * 256 + data[3];
					// 26880 gives 0.0; each step of 128 moves the result by one unit either way.
					ret = String.format("%.1f", (double)(v1-26880)/128);
					break;
				}
				case 0x5E:
				{
					int v1 = data[2] * 256 + data[3];
					// 200 gives 10.0.
					ret = String.format("%.1f", 0.05 * v1);
					break;
				}
				case 0x5f:
				{
					ret = String.format("0x%2x", data[2]);
					break;
				}
				case 0x61:
				{
					// Offset of 125: 150 gives 25; pid 0x62 uses the same formula.
					ret = String.format("%d", data[2] - 125);
					break;
				}
				case 0x62:
				{
					ret = String.format("%d", data[2] - 125);
					break;
				}
				case 0x63:
				{
					int v1 = data[2] * 256 + data[3];
					ret = String.format("%d", v1);
					break;
				}
				case 0x64:
				{
					// Needs data[6], one byte more than any other case, and prints five offset
					// values separated by |, each followed by a percent sign.
					ret = String.format("%d%%|%d%%|%d%%|%d%%|%d%%", data[2] - 125, data[3] - 125, data[4] - 125, data[5] - 125, data[6] - 125);
					break;
				}
				case 0x70:
				case 0x71:
				case 0x72:
				case 0x73:
				case 0x74:
				case 0x75:
				case 0x76:
				case 0x77:
				case 0x78:
				case 0x79:
				case 0x7A:
				case 0x7B:
				case 0x7C:
				case 0x7D:
				case 0x7E:
				case 0x7f:
				{
					// Prints the two bytes in decimal and then in hex, e.g. 16 and 255 give 16 255
					// [10 ff].
					ret = String.format("%d %d [%x %x]", data[2], data[3], data[2], data[3]);
					break;
				}
				// Same bitmap layout as pid 0; the table holds no entries for these pids, so
				// calculateOBDValueStr returns null before reaching them.
				case 0x80:
				case 0xA0:
				case 0xC0:
				case 0xE0:
					ret = String.format("%02x%02x%02x%02x", data[2], data[3], data[4], data[5]);
					break;
			}
			return ret;
		}
	};
	
	/**
	 * One entry per pid, each decoded by generalOBDValuator; a null krname makes findOBDName fall
	 * back to the English name, and the unit strings are appended after a space by
	 * calculateOBDValueStr.
	 */
	private static OBDCode[] obdcodes = new OBDCode[]{
		new OBDCode(0x0, "PID Support [01-20]", null, "", "", generalOBDValuator),
		new OBDCode(0x20, "PID Support [21-40]", null, "", "", generalOBDValuator),
		new OBDCode(0x40, "PID Support [41-60]", null, "", "", generalOBDValuator),
		new OBDCode(0x60, "PID Support [61-80]", null, "", "", generalOBDValuator),
		new OBDCode(0x01, "DTC Count", "DTC 개수", "", "", generalOBDValuator),
		new OBDCode(0x02, "Freeze DTC", null, "", "", generalOBDValuator),
		new OBDCode(0x03, "Fuel system status", "연료 시스템 상태", "", "", generalOBDValuator),
		new OBDCode(0x04, "Engine load value", "엔진부하값", "%", "%", generalOBDValuator),
		new OBDCode(0x05, "Engine coolant", "엔진냉각수온도", "℃", "℃", generalOBDValuator),
		new OBDCode(0x06, "Short term fuel\u00a0% trim (Bank1)", "뱅크1-순간연료혼합비율", "%", "%", generalOBDValuator),
		new OBDCode(0x07, "Long term fuel\u00a0% trim (Bank1)", "뱅크1-연료혼합비율", "%", "%", generalOBDValuator),
		new OBDCode(0x08, "Short term fuel\u00a0% trim (Bank2)", "뱅크2-순간연료혼합비율", "%", "%", generalOBDValuator),
		new OBDCode(0x09, "Long term fuel\u00a0% trim (Bank2)", "뱅크2-연료혼합비율", "%", "%", generalOBDValuator),
		new OBDCode(0x0A, "Fuel pressure", "연료압력", "kPa", "kPa", generalOBDValuator),
		new OBDCode(0x0B, "Intake manifold pressure", "매니폴드 압력(흡기압)", "kPa", "kPa", generalOBDValuator),
		new OBDCode(0x0C, "RPM", "RPM", "rpm", "rpm", generalOBDValuator),
		new OBDCode(0x0D, "Speed", "속도", "km/h", "km/h", generalOBDValuator),
		new OBDCode(0x0E, "Timing advance", "가솔린 불꽃점화각도", "°", "°", generalOBDValuator),
		new OBDCode(0x0F, "Intake air temperature", "흡기공기온도", "℃", "℃", generalOBDValuator),
		new OBDCode(0x10, "MAF air flow rate", "MAF 흡기 공기량", "g/sec", "g/sec", generalOBDValuator),
		new OBDCode(0x11, "Throttle position", "쓰로틀위치(엑셀위치)", "%", "%", generalOBDValuator),
		new OBDCode(0x12, "Commanded secondary air status", "2차 흡기장치 상태", "", "", generalOBDValuator),
		new OBDCode(0x13, "Oxygen sensors present", "산소센서존재여부", "", "", generalOBDValuator),
		new OBDCode(0x14, "Bank1/Sensor1 Oxygen sensor voltage", "뱅크1 산소센서1 전압/연로혼합비율", "", "", generalOBDValuator),
		new OBDCode(0x15, "Bank1/Sensor2 Oxygen sensor voltage", "뱅크1 산소센서2 전압/연로혼합비율", "", "", generalOBDValuator),
		new OBDCode(0x16, "Bank1/Sensor3 Oxygen sensor voltage", "뱅크1 산소센서3 전압/연로혼합비율", "", "", generalOBDValuator),
		new OBDCode(0x17, "Bank1/Sensor4 Oxygen sensor voltage", "뱅크1 산소센서4 전압/연로혼합비율", "", "", generalOBDValuator),
		new OBDCode(0x18, "Bank2/Sensor1 Oxygen sensor voltage", "뱅크2 산소센서1 전압/연로혼합비율", "", "", generalOBDValuator),
		new OBDCode(0x19, "Bank2/Sensor2 Oxygen sensor voltage", "뱅크2 산소센서2 전압/연로혼합비율", "", "", generalOBDValuator),
		new OBDCode(0x1A, "Bank2/Sensor3 Oxygen sensor voltage", "뱅크2 산소센서3 전압/연로혼합비율", "", "", generalOBDValuator),
		new OBDCode(0x1B, "Bank2/Sensor4 Oxygen sensor voltage", "뱅크2 산소센서4 전압/연로혼합비율", "", "", generalOBDValuator),
		new OBDCode(0x1C, "OBD standards this vehicle conforms to", "사용된 OBD 표준타입", "", "", generalOBDValuator),
		new OBDCode(0x1D, "Oxygen sensors present", "산소센서 존재여부", "", "", generalOBDValuator),
		new OBDCode(0x1E, "Auxiliary input status", "보조 입력 상태", "", "", generalOBDValuator),
		new OBDCode(0x1f, "Run time since engine start", "시동후 소요시간", "s", "초", generalOBDValuator),
		new OBDCode(0x21, "Run time since engine start", "오동작 인디케이터 램프 켜진후 운행된 거리", "km", "km", generalOBDValuator),
		new OBDCode(0x22, "Fuel Rail Pressure", "연료 레일압력(매니폴드 진공)", "kPa", "kPa", generalOBDValuator),
		new OBDCode(0x23, "Fuel Rail Pressure", "연료 레일압력(디젤 또는 가솔린 직접 분사방식)", "kPa", "kPa", generalOBDValuator),
		new OBDCode(0x24, "O2S1_WR_lambda, Equivalence Ratio Voltage", "O2센서1 람다, 공기 혼합비(Voltage)", "", "", generalOBDValuator),
		new OBDCode(0x25, "O2S2_WR_lambda, Equivalence Ratio Voltage", "O2센서2 람다, 공기 혼합비(Voltage)", "", "", generalOBDValuator),
		new OBDCode(0x26, "O2S3_WR_lambda, Equivalence Ratio Voltage", "O2센서3 람다, 공기 혼합비(Voltage)", "", "", generalOBDValuator),
		new OBDCode(0x27, "O2S4_WR_lambda, Equivalence Ratio Voltage", "O2센서4 람다, 공기 혼합비(Voltage)", "", "", generalOBDValuator),
		new OBDCode(0x28, "O2S5_WR_lambda, Equivalence Ratio Voltage", "O2센서5 람다, 공기 혼합비(Voltage)", "", "", generalOBDValuator),
		new OBDCode(0x29, "O2S6_WR_lambda, Equivalence Ratio Voltage", "O2센서6 람다, 공기 혼합비(Voltage)", "", "", generalOBDValuator),
		new OBDCode(0x2A, "O2S7_WR_lambda, Equivalence Ratio Voltage", "O2센서7 람다, 공기 혼합비(Voltage)", "", "", generalOBDValuator),
		new OBDCode(0x2B, "O2S8_WR_lambda, Equivalence Ratio Voltage", "O2센서8 람다, 공기 혼합비(Voltage)", "", "", generalOBDValuator),
		new OBDCode(0x2C, "Egr Command", "EGR 명령", "", "", generalOBDValuator),
		new OBDCode(0x2D, "Egr Error", "EGR 에러", "", "", generalOBDValuator),
		new OBDCode(0x2E, "Commanded evaporative purge", null, "%", "%", generalOBDValuator),
		new OBDCode(0x2F, "Fuel Level Input", "연료 입력 레벨", "%", "%", generalOBDValuator),
		new OBDCode(0x30, "warm-up count since codes cleared", "에러코드 클리어 이후 웜업 횟수", "", "", generalOBDValuator),
		new OBDCode(0x31, "Distance traveled since codes cleared", "에러코드 클리어 이후 주행거리", "km", "km", generalOBDValuator),
		new OBDCode(0x32, "Evap.System Vapor Pressure", "배기 압력", "Pa", "Pa", generalOBDValuator),
		new OBDCode(0x33, "Barometric pressure", "공기압", "kPa ", "kPa ", generalOBDValuator),
		new OBDCode(0x34, "O2S1 WR_lambda Equivalence Ratio Current", null, "", "", generalOBDValuator),
		new OBDCode(0x35, "O2S2 WR_lambda Equivalence Ratio Current", null, "", "", generalOBDValuator),
		new OBDCode(0x36, "O2S3 WR_lambda Equivalence Ratio Current", null, "", "", generalOBDValuator),
		new OBDCode(0x37, "O2S4 WR_lambda Equivalence Ratio Current", null, "", "", generalOBDValuator),
		new OBDCode(0x38, "O2S5 WR_lambda Equivalence Ratio Current", null, "", "", generalOBDValuator),
		new OBDCode(0x39, "O2S6 WR_lambda Equivalence Ratio Current", null, "", "", generalOBDValuator),
		new OBDCode(0x3A, "O2S7 WR_lambda Equivalence Ratio Current", null, "", "", generalOBDValuator),
		new OBDCode(0x3B, "O2S8 WR_lambda Equivalence Ratio Current", null, "", "", generalOBDValuator),
		new OBDCode(0x3C, "Catalyst Temperature Bank 1, Sensor 1", "뱅크1 센서 1 촉매온도", "°C", "°C", generalOBDValuator),
		new OBDCode(0x3D, "Catalyst Temperature Bank 2, Sensor 1", "뱅크2 촉매온도", "°C", "°C", generalOBDValuator),
		new OBDCode(0x3E, "Catalyst Temperature Bank 1, Sensor 2", "뱅크1 센서 2 촉매온도", "°C", "°C", generalOBDValuator),
		new OBDCode(0x3F, "Catalyst Temperature Bank 2, Sensor 2", "뱅크2 센서 2 촉매온도", "°C", "°C", generalOBDValuator),
		new OBDCode(0x41, "Monitor status this drive cycle", "상태 모니터링", "", "", generalOBDValuator),
		new OBDCode(0x42, "Control module voltage", "컨트롤 모듈 전압", "V", "V", generalOBDValuator),
		new OBDCode(0x43, "Absolute load value", "로드 값", "%", "%", generalOBDValuator),
		new OBDCode(0x44, "Command equivalence ratio", null, "", "", generalOBDValuator),
		new OBDCode(0x45, "Relative throttle position", "상대적 쓰로틀위치", "%", "%", generalOBDValuator),
		new OBDCode(0x46, "Ambient air temperature", "대기온도", "°C", "°C", generalOBDValuator),
		new OBDCode(0x47, "Absolute throttle position B", "쓰토를 위치B(절대갑)", "%", "%", generalOBDValuator),
		new OBDCode(0x48, "Absolute throttle position C", "쓰토를 위치C(절대갑)", "%", "%", generalOBDValuator),
		new OBDCode(0x49, "Accelerator pedal position D", "엑셀 페달 위치D(절대갑)", "%", "%", generalOBDValuator),
		new OBDCode(0x4A, "Accelerator pedal position E", "엑셀 페달 위치E", "%", "%", generalOBDValuator),
		new OBDCode(0x4B, "Accelerator pedal position F", "엑셀 페달 위치F", "%", "%", generalOBDValuator),
		new OBDCode(0x4C, "Commanded throttle actuator", "쓰로틀 엑춰레이터", "%", "%", generalOBDValuator),
		new OBDCode(0x4D, "Time run with MIL on", "MIL 켜진후 주행시간", "min", "분", generalOBDValuator),
		new OBDCode(0x4E, "Time since trouble codes cleared", "코드클리어후 주행시간", "min", "분", generalOBDValuator),
		new OBDCode(0x4F, "Maximum value for equivalence ratio, oxygen sensor voltage, oxygen sensor current, and intake manifold absolute pressure", null, "[],V,ma,kPa", "[],V,ma,kPa", generalOBDValuator),
		new OBDCode(0x50, "Maximum value for air flow rate from mass air flow sensor", null, "g/s", "g/s", generalOBDValuator),
		new OBDCode(0x51, "Fuel Type", "연료타입", "", "", generalOBDValuator),
		new OBDCode(0x52, "Ethanol fuel %", "에탄올 연료 구성비", "%", "%", generalOBDValuator),
		new OBDCode(0x53, "Absolute Evap system Vapor Pressure", "배기시스템 가스압력(절대값)", "kPa", "kPa", generalOBDValuator),
		new OBDCode(0x54, "Evap system vapor pressure", "배기시스템 가스압력", "Pa", "Pa", generalOBDValuator),
		new OBDCode(0x55, "Short term secondary oxygen sensor trim bank 1 and bank 3", "제2산소센서 순간트리밍(뱅크1,뱅크3)", "%", "%", generalOBDValuator),
		new OBDCode(0x56, "Long term secondary oxygen sensor trim bank 1 and bank 3", "제2산소센서 트리밍(뱅크1,뱅크3)", "%", "%", generalOBDValuator),
		new OBDCode(0x57, "Short term secondary oxygen sensor trim bank 2 and bank 4", "제2산소센서 순간트리밍(뱅크2,뱅크4)", "%", "%", generalOBDValuator),
		new OBDCode(0x58, "Long term secondary oxygen sensor trim bank 2 and bank 4", "제2산소센서 트리밍(뱅크2,뱅크4)", "%", "%", generalOBDValuator),
		new OBDCode(0x59, "Fuel rail pressure (absolute)", "연료레일압력(절대값)", "kPa", "kPa", generalOBDValuator),
		new OBDCode(0x5A, "Relative accelerator pedal position", "악셀페달위치(상대값)", "%", "%", generalOBDValuator),
		new OBDCode(0x5B, "Hybrid battery pack remaining life", "하이브리드배터리팩남은수명", "%", "%", generalOBDValuator),
		new OBDCode(0x5C, "Engine oil temperature", "엔진오일온도", "°C", "°C", generalOBDValuator),
		new OBDCode(0x5D, "Fuel injection timing", "인젝터타이밍", "°", "°", generalOBDValuator),
		new OBDCode(0x5E, "Engine fuel rate", "연료공급율", "L/h", "L/h", generalOBDValuator),
		new OBDCode(0x5F, "Emission requirements to which vehicle is designed", null, "°", "°", generalOBDValuator),
		new OBDCode(0x61, "Driver's demand engine - percent torque", "요구토크", "%", "%", generalOBDValuator),
		new OBDCode(0x62, "Actual engine - percent torque", "실제발생토크", "%", "%", generalOBDValuator),
		new OBDCode(0x63, "Engine reference torque", "토크레퍼런스값", "Nm", "Nm", generalOBDValuator),
		new OBDCode(0x64, "Engine percent torque data", "토크데이터", "%", "%", generalOBDValuator),
		new OBDCode(0x65, "Auxiliary input / output supported", "보조입출력지원여부", "", "", generalOBDValuator),
		new OBDCode(0x66, "Mass air flow sensor", "흡기센서", "", "", generalOBDValuator),
		new OBDCode(0x67, "Engine coolant temperature", "냉각수", "", "", generalOBDValuator),
		new OBDCode(0x68, "Intake air temperature sensor", "흡기공기온도센서", "", "", generalOBDValuator),
		new OBDCode(0x69, "Commanded EGR and EGR Error", null, "", "", generalOBDValuator),
		new OBDCode(0x6A, "Commanded Diesel intake air flow control and relative intake air flow position", "흡기제어 및 흡기 공기량 위치", "", "", generalOBDValuator),
		new OBDCode(0x6B, "Exhaust gas recirculation temperature", "배기 관련 온도", "°C", "°C", generalOBDValuator),
		new OBDCode(0x6C, "Commanded throttle actuator control and relative throttle position", "쓰로틀 컨트롤", "", "", generalOBDValuator),
		new OBDCode(0x6D, "Fuel pressure control system", "연료압력컨트롤", "", "", generalOBDValuator),
		new OBDCode(0x6E, "Injection pressure control system", "인젝터압력제어", "", "", generalOBDValuator),
		new OBDCode(0x6F, "Turbocharger compressor inlet pressure", "터보차져압력", "", "", generalOBDValuator),
		new OBDCode(0x70, "Boost pressure control", "부스트압력컨트롤", "", "", generalOBDValuator),
		new OBDCode(0x71, "Variable Geometry turbo (VGT) control", "VGT 컨트롤", "", "", generalOBDValuator),
		new OBDCode(0x72, "Wastegate control", null, "", "", generalOBDValuator),
		new OBDCode(0x73, "Exhaust pressure", "배기압력", "", "", generalOBDValuator),
		new OBDCode(0x74, "Turbocharger RPM", "터보차져RPM", "", "", generalOBDValuator),
		new OBDCode(0x75, "Turbocharger temperature", "터보차져온도", "", "", generalOBDValuator),
		new OBDCode(0x76, "Turbocharger temperature", null, "", "", generalOBDValuator),
		new OBDCode(0x77, "Charge air cooler temperature (CACT)", null, "", "", generalOBDValuator),
		new OBDCode(0x78, "Exhaust Gas temperature (EGT) Bank 1", null, "", "", generalOBDValuator),
		new OBDCode(0x79, "Exhaust Gas temperature (EGT) Bank 2", null, "", "", generalOBDValuator),
		new OBDCode(0x7A, "Diesel particulate filter (DPF)", "DPF", "", "", generalOBDValuator),
		new OBDCode(0x7B, "Diesel particulate filter (DPF)", "DPF", "", "", generalOBDValuator),
		new OBDCode(0x7C, "Diesel Particulate filter (DPF) temperature", "DPF 온도", "", "", generalOBDValuator),
		new OBDCode(0x7D, "NOx NTE control area status", null, "", "", generalOBDValuator),
		new OBDCode(0x7E, "PM NTE control area status", null, "", "", generalOBDValuator),
		new OBDCode(0x7F, "Engine run time", "엔진 시동걸린 시간", "", "", generalOBDValuator),
	};
	
	/**
	 * Shared by all callers and instances and keyed by pid; it is filled from obdcodes by the
	 * constructor or by the first findOBDName call, and a later entry with the same pid replaces
	 * an earlier one.
	 */
	private final static HashMap<Integer, OBDCode> obdinfo_table = new HashMap<Integer, OBDCode>();
	/**
	 * Fills the static map from obdcodes; every new instance puts the same entries again, which
	 * leaves the map's content unchanged.
	 */
	public OBDHelper() {
		for(int i = 0; i < obdcodes.length; ++i)
		{
			obdinfo_table.put(obdcodes[i].pid, obdcodes[i]);
		}
	}
	
	/**
	 * Returns the Korean name when it is set, otherwise the English name; for a pid not in the
	 * table it returns the pid's hex digits without padding, e.g. 0x81 gives 81.
	 */
	public static String findOBDName(int pid)
	{
		// Lazy fill, so name lookups work even if no instance has been constructed.
		if(obdinfo_table.size() == 0)
		{
			for(int i = 0; i < obdcodes.length; ++i)
			{
				obdinfo_table.put(obdcodes[i].pid, obdcodes[i]);
			}
		}
		OBDCode code = obdinfo_table.get(pid);
		return code == null ? Integer.toString(pid, 16) : (code.krname == null ? code.name : code.krname);
	}
	
	/**
	 * Looks up the pid, decodes data and appends the unit, e.g. pid 0x0C with data[2..3] =
	 * 0x1A,0xF8 gives 1726 rpm. Returns null for a pid absent from the map, for a valuator result
	 * of null and for any exception during decoding.
	 */
	public static String calculateOBDValueStr(int pid, int[] data)
	{
		OBDCode code = obdinfo_table.get(pid);
		if(code == null)
			return null;
		if(code.valuator == null)
			return bytesToHexDump(data, 2);
		try
		{
			String val = code.valuator.value(pid, data);
			if(val == null)
				return null;
			// krunitname wins when it is non-null; the space is always inserted, so an empty unit
			// leaves a trailing space.
			return String.format("%s %s", val, code.krunitname == null ? code.unitname :
																		 code.krunitname);
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Joins v[offset..] as two-digit lowercase hex separated by single spaces, e.g.
	 * {0x41,0x0C,0x1A,0xF8} with offset 2 gives 1a f8; when offset is at least the length, the
	 * loop does not run and the result is empty.
	 */
	private static String bytesToHexDump(int[] v, int offset)
	{
		StringBuffer sb = new StringBuffer();
		try
		{
			for(int i = 0; i < v.length - offset; ++i)
			{
				if(i != 0)
					sb.append(" ");
				sb.append(String.format("%02x", v[i + offset]));
			}
			return sb.toString();
		}
		finally
		{
			// Runs after toString has copied the text, so clearing the buffer does not alter the
			// returned string.
			sb.setLength(0);
		}
	}
	
	/**
	 * Maps the standard-conformance byte of pid 0x1C to a short label; values without a case, such
	 * as 0x0e to 0x10, 0x16, 0x1b and anything above 0x20, return Other.
	 */
	private static final String findOBDType(int v1) {
		String ret = null;
		switch (v1) {
		case 0x01: {
			ret = "CARB";
			break;
		}
		case 0x02: {
			ret = "EPA";
			break;
		}
		case 0x03: {
			ret = "OBD2";
			break;
		}
		case 0x04: {
			ret = "OBD1";
			break;
		}
		case 0x05: {
			ret = "Not OBD";
			break;
		}
		case 0x06: {
			ret = "EOBD";
			break;
		}
		case 0x07: {
			ret = "EOBD,OBD2";
			break;
		}
		case 0x08: {
			ret = "EOBD,OBD";
			break;
		}
		case 0x09: {
			ret = "EOBD,OBD2";
			break;
		}
		case 0x0a: {
			ret = "JOBD";
			break;
		}
		case 0x0b: {
			ret = "JOBD,OBD2";
			break;
		}
		case 0x0c: {
			ret = "JOBD,EOBD";
			break;
		}
		case 0x0d: {
			ret = "JOBD,EOBD,OBD2";
			break;
		}
		case 0x11: {
			ret = "EMD";
			break;
		}
		case 0x12: {
			ret = "EMD+";
			break;
		}
		case 0x13: {
			ret = "HD OBD-C";
			break;
		}
		case 0x14: {
			ret = "HD OBD";
			break;
		}
		case 0x15: {
			ret = "WWH OBD";
			break;
		}
		case 0x17: {
			ret = "HD EOBD1";
			break;
		}
		case 0x18: {
			ret = "HD EOBD1N";
			break;
		}
		case 0x19: {
			ret = "HD EOBD2";
			break;
		}
		case 0x1a: {
			ret = "HD EOBD2 N";
			break;
		}
		case 0x1c: {
			ret = "OBDBr-1";
			break;
		}
		case 0x1d: {
			ret = "OBDBr-2";
			break;
		}
		case 0x1e: {
			ret = "KOBD";
			break;
		}
		case 0x1f: {
			ret = "IOBD1";
			break;
		}
		case 0x20: {
			ret = "IOBD2";
			break;
		}
		default: {
			ret = "Other";
			break;
		}
		}
		return ret;
	}
}
