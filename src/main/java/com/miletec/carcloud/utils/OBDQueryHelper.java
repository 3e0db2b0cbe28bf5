/*
 * Runs OBD-II diagnostic requests through the vehicle communication service, which takes text
 * commands via sendVCommMsgs and answers with a '+'-prefixed line on success or with a JSON note.
 * sendOBDMessage is the common path: it tries an obdw command twice and, only if neither attempt
 * returns a '+' line, writes a raw canw frame and searches the buffered obdmsgs note for the
 * matching reply. The query methods build requests for service 01 (supported-PID bitmaps), 03 and
 * 07 (stored and pending trouble codes) and 04 (clear). They decode replies with extractByteData,
 * which turns a space-separated hex line into integers.
 */
package com.miletec.carcloud.utils;

import android.os.RemoteException;

import com.miletec.cruzplus.serv.ICruzplusService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OBDQueryHelper
{
    /**
     * Compile-time switch for the Log.i traces in the query methods.
     */
    private static final boolean trace = false;

    /**
     * Finds responding ECUs by broadcasting service 01 PID 00 to the functional address 7DF and
     * reading the collected replies; qrdtc and clobdtbl are sent first, and their answers are not
     * checked.
     */
    public static int[] queryAvailableOBDAddress(ICruzplusService serv)
            throws RemoteException
    {
        ArrayList<Integer> vctAddress = new ArrayList<Integer>();

        try
        {
            serv.sendVCommMsgs( "qrdtc" );

            serv.sendVCommMsgs( "clobdtbl" );

            String strResp = serv.sendVCommMsgs("canw 7df 02 01 00 00 00 00 00 00");
            if ( strResp != null && strResp.startsWith("+") )
            {
                strResp = serv.sendVCommMsgs( "jnote obdmsgs" );

                if ( strResp != null && strResp.startsWith("{") )
                {
                    JSONObject jObj = new JSONObject(strResp.trim());
                    JSONArray vctObdMsgs = jObj.getJSONArray("obdmsgs");

                    for ( int idx = 0, maxCnt = vctObdMsgs.length(); idx < maxCnt; idx++ )
                    {
                        JSONObject obdMsgObj = vctObdMsgs.getJSONObject(idx);
                        // Reply addresses in the 7xx range are kept with bit 3 cleared, which maps
                        // a response id to its request id, for example 0x7E8 & 0xFF7 = 0x7E0. The
                        // list is then sorted ascending, and no match gives null.
                        int adr = Integer.parseInt(obdMsgObj.getString("a"), 16);

                        // 7으로 시작하는 CAN 주소.
                        if ( ( adr & 0xf00 ) == 0x700 )
                        { vctAddress.add(new Integer(adr & 0xff7)); }
                    }

                    if ( vctAddress.size() == 0 )
                    { return null; }

                    Collections.sort(vctAddress);

                    int[] addrs = new int[vctAddress.size()];
                    for ( int idx = 0; idx < addrs.length; idx++ )
                    { addrs[idx] = vctAddress.get(idx).intValue(); }

                    return addrs;
                }
            }

            return null;
        }
        catch ( RemoteException ee )
        { throw ee; }
        catch ( Exception ee )
        {
            // Parse errors and other non-remote failures are printed and give null;
            // RemoteException is rethrown to the caller.
            ee.printStackTrace();
        }

        return null;
    }

    /**
     * Collects the supported service 01 PIDs for one ECU into vctBitmap and returns how many were
     * added. Ranges 0x00, 0x20, 0x40 and 0x60 are queried in order, each with up to two attempts.
     */
    public static int queryAvailableOBDItem(ICruzplusService serv, int adr, List<Integer> vctBitmap)
            throws RemoteException, IllegalResponseException
    {
        int bitCnt = 0;
        String strBitmap32 = null;

        try
        {
            for ( int cnt = 0; cnt < 4; cnt++ )
            {
                strBitmap32 = null;
                for ( int ci = 0; ci < 2; ci++ )
                {
                    strBitmap32 = sendOBDMessage( serv
                            , String.format("%03x 02 01 %02x 00 00 00 00 00", adr, cnt*32)
                            , 0 );
                    if ( strBitmap32 != null )
                    { break; }
                }

                long bitmap32 = 0;
                if ( strBitmap32 != null )
                {
                    int[] vals = extractByteData( strBitmap32, 2 );
                    // extractByteData skips the address and length tokens, so vals[0] is the 0x41
                    // response byte, vals[1] the PID and vals[2..5] the 32-bit bitmap, most
                    // significant byte first.
                    bitmap32 = (((long)vals[2])<<24)|(((long)vals[3])<<16)|(((long)vals[4])<<8)|(((long)vals[5]));
                }

                if ( trace )
                { android.util.Log.i( "#QUERY OBD ITEM", String.format("#BITMAP : MODULE=0x%x, BITMAP=0x%x", adr, bitmap32) ); }

                // Bit 31 stands for PID range+1 and bit 1 for range+31. For example 0xBE1FA813 in
                // range 0x00 adds PIDs 1, 3, 4, 5 and so on.
                for ( int bi = 0; bi < 31; bi++ )
                {
                    if ( (bitmap32&(1L<<(31-bi))) > 0L )
                    {
                        vctBitmap.add(new Integer((cnt*32)+(bi+1)));
                        bitCnt++;
                    }
                }

                // Bit 0 reports whether the next range is supported, so a clear bit, or a range
                // with no reply (bitmap 0), ends the scan.
                if ( ( bitmap32&1L) == 0L )
                { break; }
            }

            // Only the last range tried is checked, so a missing reply there throws even though
            // PIDs from earlier ranges are already in vctBitmap.
            if ( strBitmap32 == null )
            { throw new IllegalResponseException("no response"); }

            return bitCnt;
        }
        catch ( RemoteException ee )
        { throw ee; }
        catch ( IllegalArgumentException ee )
        { ee.printStackTrace(); }
        catch ( IllegalResponseException ee )
        { throw ee; }
        // A NumberFormatException from parsing a reply is an IllegalArgumentException, so a
        // malformed reply ends here and returns 0.
        return 0;
    }

    /**
     * Reads stored trouble codes (service 03) or, with pending set, pending ones (service 07) from
     * one ECU, retrying once when there is no reply.
     */
    public static String[] queryDTCCodes( ICruzplusService serv, int adr, boolean pending )
            throws RemoteException, IllegalResponseException
    {
        try
        {
            ArrayList<String> vct = new ArrayList<String>();

            String strDTCCodes = null;
            for ( int cnt = 0; cnt < 2; cnt++ )
            {
                strDTCCodes = sendOBDMessage( serv
                        , String.format("%03x 01 %02x", adr, (pending == false)?0x3:0x7)
                        , 0 );
                if ( strDTCCodes != null )
                { break; }
            }

            if ( strDTCCodes != null )
            {
                // Three tokens are skipped, which leaves the code count first, then two bytes per
                // code. Codes counted past the end of the frame are not in this reply.
                int[] vals = extractByteData( strDTCCodes, 3 );

                int dtcCnt = vals[0];
                for ( int idx = 0; idx < dtcCnt && idx*2+2 < vals.length; idx++ )
                {
                    // Each code is two bytes: the top two bits pick the letter P, C, B or U, and
                    // the remaining 14 bits print as four hex digits. So bytes 01 33 give P0133,
                    // and C1 00 give U0100.
                    int dtcCode = (vals[idx*2+1]<<8)|vals[idx*2+2];
                    int dtcType = ( dtcCode & 0xc000 ) >> 14;

                    if ( trace )
                    { android.util.Log.i( "#QUERY DTC-CODES", String.format("#DTC CODE : MODULE=0x%x, CODES=0x%x", adr, dtcCode) ); }

                    StringBuilder dtcCodeSB = new StringBuilder();
                    dtcCodeSB.append( String.format("%C%04X",
                            ((dtcType==0) ? 'P' : ((dtcType==1) ? 'C' : ((dtcType==2) ? 'B' : 'U'))), (dtcCode&0x3fff)) );
                    vct.add( dtcCodeSB.toString() );
                }

                // A zero count returns null rather than an empty array.
                if ( dtcCnt == 0 )
                { return null; }
            }

            if ( strDTCCodes == null )
            { throw new IllegalResponseException("no response"); }

            String[] dtcCodeList = new String[vct.size()];
            vct.toArray( dtcCodeList );

            vct.clear();
            vct = null;

            return dtcCodeList;
        }
        catch ( RemoteException ee )
        { throw ee; }
        catch ( IllegalResponseException ee )
        { throw ee; }
        catch ( Exception ee )
        { ee.printStackTrace(); }
        return null;
    }

    public static void clearDTCCodes( ICruzplusService serv, int adr )
            throws RemoteException, IllegalResponseException
    {
        // Service 04 clears codes; only the absence of a matching reply is reported, as
        // IllegalResponseException.
        String strResp = sendOBDMessage(serv, String.format("%03x 01 %02x", adr, 0x4), 0);
        if ( strResp == null )
        { throw new IllegalResponseException("no response"); }
    }

    /**
     * The request is an address token, a length token, then data bytes starting with the service
     * id, for example 7e0 02 01 00. The service id is read from the two characters after the
     * second space.
     */
    public static String sendOBDMessage( ICruzplusService serv, String strOBDMessage, int delay )
            throws IllegalArgumentException, IllegalResponseException, RemoteException
    {
        try
        {
            int idx = strOBDMessage.indexOf(' ');
            if ( idx < 0 )
            { throw new IllegalArgumentException("bad obdmsg"); }

            int adrReq = Integer.parseInt(strOBDMessage.substring(0, idx), 16);

            int idx1 = strOBDMessage.indexOf(' ', idx + 1);
            if ( idx1 < 0 )
            { throw new IllegalArgumentException("bad obdmsg"); }

            int srvId = Integer.parseInt(strOBDMessage.substring(idx1+1, idx1+3), 16);

            if ( serv == null )
            { return null; }

            String strObdwCmd = String.format("obdw %s", strOBDMessage);
            boolean obdwResponded = false;

            for ( int cnt = 0; cnt < 2; cnt++ )
            {
                // A '+' reply is accepted only when its service byte equals the request's service
                // id with bit 0x40 set, 0x41 for service 01. The two-character prefix is cut off
                // before parsing.
                String strResp = serv.sendVCommMsgs(strObdwCmd);
                if ( strResp != null && strResp.startsWith("+") )
                {
                    strResp = strResp.substring(2);

                    int[] vals = extractByteData(strResp, 2);
                    if ( vals[0] == (srvId|0x40) )
                    { return strResp; }

                    obdwResponded = true;
                }
            }

            // obdw 응답은 있었으나 서비스 ID가 일치하지 않은 경우.
            if ( obdwResponded )
            { return null; }

            // With no '+' reply from obdw, the frame is written raw, delay ms are slept, and the
            // buffered obdmsgs note is searched for the reply.
            String strResp = serv.sendVCommMsgs(String.format("canw %s", strOBDMessage));
            if ( strResp != null && strResp.startsWith("+") )
            {
                if ( serv == null )
                { return null; }

                try
                { Thread.sleep(delay); }
                catch ( Exception ee )
                {}

                strResp = serv.sendVCommMsgs("jnote obdmsgs");
                if ( strResp != null && strResp.startsWith("{") )
                {
                    JSONObject jObj = new JSONObject(strResp);
                    JSONArray vctObdMsgs = jObj.getJSONArray("obdmsgs");

                    for ( int idx1_ = 0, maxCnt = vctObdMsgs.length(); idx1_ < maxCnt; idx1_++ )
                    {
                        JSONObject obdMsgObj = vctObdMsgs.getJSONObject(idx1_);
                        int adrRes = Integer.parseInt(obdMsgObj.getString("a"), 16);
                        String strData = obdMsgObj.getString("d");

                        // The reply must come from the request address plus 8 (7e0 to 7e8), and
                        // its second data byte, masked with 0x3f, must equal the service id, so 41
                        // matches 01. It is returned with its address prefixed, the same layout as
                        // an obdw result.
                        int rSrvId = Integer.parseInt(strData.substring(3, 5), 16) & 0x3f;
                        if ( (adrReq+8) == adrRes && rSrvId == srvId )
                        { return String.format("%03x %s", adrRes, strData); }
                    }
                }
            }

            return null;
        }
        catch ( JSONException ee )
        { throw new IllegalResponseException(ee.getMessage()); }
        catch ( Exception ee )
        { ee.printStackTrace(); }
        // Malformed note JSON surfaces as IllegalResponseException; any other failure, including a
        // bad request string, is printed and gives null.
        return null;
    }

    /**
     * Splits a reply on single spaces, parses each token as hex and drops the first skipByteCnt
     * tokens. For example 7e8 03 43 01 with skipByteCnt 3 gives [0x01]. Returns null when nothing
     * remains after the skip; an empty token from doubled spaces throws NumberFormatException.
     */
    public static int[] extractByteData( String strObdResp, final int skipByteCnt )
    {
        int startIdx = 0;
        int terminationIdx = 0;
        ArrayList<Integer> vct = new ArrayList<Integer>();
        try
        {
            int byteCnt = 0;
            while ( (terminationIdx = strObdResp.indexOf(' ', startIdx)) > 0 )
            {
                byteCnt++;

                if ( byteCnt > skipByteCnt )
                { vct.add(new Integer(Integer.parseInt(strObdResp.substring(startIdx, terminationIdx), 16))); }
                startIdx = terminationIdx + 1;
            }

            // The last token has no trailing space, so it is handled after the loop; a blank
            // remainder is ignored.
            if ( strObdResp.substring(startIdx).trim().length() != 0 )
            {
                byteCnt++;
                if ( byteCnt > skipByteCnt )
                { vct.add(new Integer(Integer.parseInt(strObdResp.substring(startIdx), 16))); }
            }

            if ( vct.size() > 0 )
            {
                int[] vals = new int[vct.size()];
                for ( int idx = 0; idx < vals.length; idx++ )
                { vals[idx] = vct.get(idx).intValue(); }
                return vals;
            }
        }
        finally
        {
            vct.clear();
            vct = null;
        }
        return null;
    }
}
