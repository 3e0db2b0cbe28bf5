/*
 * Sends text commands over a pair of streams and reads line-terminated replies with timeouts.
 * recycleSOD must bind the streams before any write; after close, writes fail with "sod closed".
 * Each exchange holds the writer's lock while it writes the command in flushed blocks and reads
 * the reply through readLine. The public write methods resend after a timeout and then give up
 * with IOException.
 */
package com.miletec.cruzplus.utils;

import android.util.Log;

import com.miletec.cruzplus.serv.CommHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.concurrent.TimeoutException;

public class SimpleSOD {
	private static final int COMMRAW = 1;	
    private static final boolean MAX_WRITE_TEST = false;
    private static final String TAG = "SOD";

    public static final int RX_TIMEOUT = 4000;
    private static final int READ_BUFFER_SIZE = 80*3+1;
    
    /**
     * E.g. a 500-char command goes out as 241, 241 and 18 chars, each followed by a flush.
     */
    static final int WRITE_BLOCK_UNITSIZE = 80*3+1;
    public static final int RETRY_TX_COUNT = 2;
    private OutputStreamWriter _out = null;
    private BufferedReader      _in = null;
    private InputStreamReader _inReader = null;
    private static final boolean onlyLogger = false;
	private static final boolean trace = false;

	/**
	 * Set just before each command or nop is written; timeout messages report the time elapsed
	 * since then.
	 */
	private long _commLastWriteTime = 0;
    private CommHandler.OnCommLogListener _commLogListener = null;

    // shared only between send/write operation caller thread
    StringBuffer _tmpReadBuffer = new StringBuffer();

    private SimpleSOD() {
	
    }
    
    public void setLogListener(CommHandler.OnCommLogListener logListener) {
    }
    
    public long lastCommWriteTimeMillis() {
    	return _commLastWriteTime;
    }


    public static SimpleSOD createSOD() {
    	return new SimpleSOD();
    }
    
    /**
     * The reader is buffered because _readLine relies on mark and reset.
     */
    public void recycleSOD(OutputStream os, InputStream fis) {
        this._out = new OutputStreamWriter(os);
        this._inReader = new InputStreamReader(fis);
        this._in = new BufferedReader(_inReader, (MAX_WRITE_TEST? 65536: READ_BUFFER_SIZE ));	    	
    }

    public String writeSingleLineCommand(String rawCmd) throws IOException {
    	int tries = 0;
    	String ret;
    	// At most RETRY_TX_COUNT (2) attempts; only TimeoutException triggers a resend, other
    	// IOExceptions end the call at once.
    	while (tries < RETRY_TX_COUNT) {
    		try {
    			ret = _writeSingleLineCommand(rawCmd);
    			return ret;
    		} catch (TimeoutException e) {
    			tries++;
    			continue;
    		}
    	}
    	
    	throw new IOException(String.format("no response on '%s' %d times", rawCmd, RETRY_TX_COUNT));
    }
    
    
	public void flushWrite(OutputStreamWriter writer, String rawCommand) throws IOException {

		final String rawCmd = rawCommand;

		final int maxLengthThisCycle = WRITE_BLOCK_UNITSIZE;
		int remainingLength = rawCmd.length();
		// the request string is written in blocks of limited length, flushing after each block
		int writeOffset = 0;
		int writeLength;
		while (remainingLength > 0) {
			writeLength = Math.min(maxLengthThisCycle, remainingLength);
			writer.write(rawCmd, writeOffset, writeLength);
			writer.flush();
			remainingLength -= writeLength;
			writeOffset += writeLength;
		}

	}
    
	private String _writeSingleLineCommand(String rawCommand) throws IOException, TimeoutException {
		if (_out == null) {
			throw new IOException("sod closed");
		}
		
		try {
			// Holding the writer's lock keeps a command paired with its reply across threads and
			// guards the shared _tmpReadBuffer.
			synchronized (_out) {
				String ret = null;
				this._commLastWriteTime = System.currentTimeMillis();
				flushWrite(this._out, rawCommand);

				// "*wb " and "*wbcmplt " commands wait up to 10000 ms for the reply instead of
				// RX_TIMEOUT.
				if (rawCommand.startsWith("*wb ") || rawCommand.startsWith("*wbcmplt ")) {
					// wb commands get a longer timeout
					ret = readLine(_tmpReadBuffer, this._in, 10000);
				} else {
					ret = readLine(_tmpReadBuffer, this._in, RX_TIMEOUT);
				}

				// For "*rstodo" the reply above is discarded; "*nop\r" is sent repeatedly, reading
				// one extra line after each reply other than "+", until a reply is exactly "+",
				// which becomes the result.
				if (rawCommand.startsWith("*rstodo")) {
					// Flush the rx buffer by sending nop commands until '+' is received.
					String nopCommand = "*nop\r";
					while (true) {
						rawCommand = nopCommand;
						this._commLastWriteTime = System.currentTimeMillis();
						flushWrite(_out, nopCommand);
						ret = readLine(_tmpReadBuffer, this._in, RX_TIMEOUT);
						if (ret.equals("+")) {
							break;
						} else {
							// Read the next response before sending another nop.
							try {
								readLine(_tmpReadBuffer, _in, RX_TIMEOUT);
							} catch (TimeoutException e) {
								throw e;
							}
						}
					}
				}
				return ret;
			}
		} catch (TimeoutException e) {
			// Rewrapped with the command and the elapsed ms so callers retry it; other non-IO
			// throwables become IOException.
			throw new TimeoutException(String.format("single query '%s' (timeout: %dms > %dms)", rawCommand, (System.currentTimeMillis() - _commLastWriteTime), RX_TIMEOUT));
		} catch (IOException e) {
			throw e;
		} catch (Throwable e) {
			throw new IOException(e); 				
		}
		
	}
	
	/**
	 * Each stream is closed in its own try so one failure does not skip the rest.
	 */
	public void close() {
        try { _out.close(); } catch (Exception ignored) { } finally {
            _out = null;
        }
        
        try { _in.close(); } catch (Exception ignored) { } finally {
            _in = null;
        }
        
        try {
        	this._inReader.close();
        } catch (Exception ignored) { 
        } finally {
        	this._inReader = null;
        }
    }
	
	/**
	 * Blocks until '\r', a "\n\r" pair, or end of stream; a lone '\n' is dropped and the following
	 * char re-read, which needs mark support. E.g. "ab\n\rcd" yields "ab" then "cd"; null only at
	 * end of stream with nothing collected.
	 */
	private static String _readLine(StringBuffer buf, Reader reader) throws IOException {
		
		buf.setLength(0);
	    int p0;
		while ((p0 = reader.read()) != -1) {
			if (p0 == '\r') {
				break;
			} else if (p0 == '\n') {
				// to assure '\n\r' combination
				reader.mark(1);
				p0 = reader.read();
				if (p0 == '\r') {
					reader.mark(0);
					break;
				}
				reader.reset();
			} else {
				buf.append((char)p0);
			}
		}
	
		if (buf.length() == 0 && p0 == -1) { // EOF
			return null;
		} else {
			return buf.toString();
		}
	}
	
	/**
	 * Busy-polls ready() without sleeping until a char arrives or timeout ms pass.
	 */
	public static int readMore(Reader reader, int timeout) throws IOException, TimeoutException {
		long lastRxAfterConsume = System.currentTimeMillis();
		while (System.currentTimeMillis() - lastRxAfterConsume < timeout) {
			if (reader.ready()) {
				return reader.read(); 
			}
		}
		
		throw new TimeoutException("timoeut for read more char ");
	}
	
	
	public static String readLine(StringBuffer buf, Reader reader, int timeout) throws IOException, TimeoutException {
		// A timeout of 0 selects the blocking read with no time limit.
		if (timeout == 0) {
			return _readLine(buf, reader);
		} else {
			return _readLine(buf, reader, timeout);
		}
	}
	
	/**
	 * Polls ready(), sleeping 10 ms when idle; the timeout counts from the last char appended, so
	 * with 4000 ms a reply arriving one char per second completes, while 4 s of silence throws.
	 */
	private static String _readLine(StringBuffer buf, Reader reader, int timeout) throws IOException, TimeoutException {
		
		buf.setLength(0);
	    int p0;
	    
	    long lastRxAfterConsume = System.currentTimeMillis();
		while (true) {
			if (reader.ready()) {
				p0 = reader.read();
				// ready() true with read -1 means end of stream.
				if (p0 == -1) {
					break;
				}
				
				if (p0 == '\r') { // break point
					break;
				} else if (p0 == '\n') {
					// to assure '\n\r' combination
					reader.mark(1);
					
					// -1 or \r
					p0 = readMore(reader, 4000);
					if (p0 == '\r') { // break point
						reader.mark(0);
						break;
					}

					// check time out for remaining worst case (just \n)
					if (System.currentTimeMillis() - lastRxAfterConsume > timeout) { // all left in queue over timeout
						throw new TimeoutException("after receive [" + buf.toString() + "]");
					}
					
					// re feed it as new char (no mark)
					reader.reset();
				} else {
					buf.append((char)p0);
					lastRxAfterConsume = System.currentTimeMillis();
				}
			} else {
				// queue empty
				if (System.currentTimeMillis() - lastRxAfterConsume >= timeout) {
					throw new TimeoutException();
				} else {
					try {
						Thread.sleep(10);
					} catch (Exception ignored) {
					}
				}
			}
		}
	
		if (buf.length() == 0 && p0 == -1) { // EOF
			return null;
		} else {
			return buf.toString();
		}
	}
    
	public String writeJSonQuery(String cmd) throws IOException {
    	int tries = 0;
    	String ret;
    	while (tries < RETRY_TX_COUNT) {
    		try {
    			ret = _writeJSonQuery(cmd);
    			return ret;
    		} catch (TimeoutException e) {
    			Log.d(TAG, String.format("!WARNING! SOD timeout '%s' %dth : %s", cmd, tries, e.getMessage()));
    			tries++;
    			continue;
    		}
    	}
    	
    	throw new IOException(String.format("no response on '%s' %d times", cmd, RETRY_TX_COUNT));
	}
	
	private String _writeJSonQuery(String cmd) throws IOException, TimeoutException {
		if (_out == null) {
			throw new IOException("sod closed");
		}
		
		StringBuilder ret = new StringBuilder();
		String l;
		// "**get" is sent as "*get".
		if (cmd.startsWith("**")) {
			cmd = cmd.substring(1);
		}
		try {
			synchronized (_out) {
				this._commLastWriteTime = System.currentTimeMillis();
				flushWrite(this._out, cmd);
				
				l = readLine(_tmpReadBuffer, this._in, RX_TIMEOUT);
				// A reply starting with "-" yields null without a retry; anything else not
				// starting with "{" is a protocol error.
				if (l.startsWith("-")) {
					// command not recognized
					return null;
				}
				
				if (!l.startsWith("{")) {
					throw new IOException("protocol not match (" + cmd + "-> " + l + "/" + l.length());
				}
				
				ret.setLength(0);
				ret.append(l).append("\r\n");
				// Reading ends only when a line ending in "}" is followed by a "." line, which is
				// not kept. A line ending in ":" gets "\"\"" appended, and one ending in ":,"
				// loses its comma first, so "\"id\":," becomes "\"id\":\"\"".
				while (true) {
					if (l.endsWith("}")) {
						l = readLine(_tmpReadBuffer, this._in, RX_TIMEOUT);
						if (l.equals(".")) { // last
							ret.append("\r\n");
							return ret.toString();
						} else {
							ret.append(l);
							ret.append("\r\n");
						}
					} else {
						l = readLine(_tmpReadBuffer, this._in, RX_TIMEOUT);
						if (l.endsWith(":")) {
							ret.append(l);
							ret.append("\"\"");
							ret.append("\r\n");
						} else if (l.endsWith(":,")) {
							ret.append(l.substring(0, l.length() -1));
							ret.append("\"\"");
							ret.append("\r\n");
						} else {
							ret.append(l);
							ret.append("\r\n");
						}
					}
				}
			}
		} catch (TimeoutException e) {
			throw new TimeoutException(String.format("query '%s' (timeout: %dms > %dms)", cmd, (System.currentTimeMillis() - _commLastWriteTime), RX_TIMEOUT));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e); 				
		} finally {
			ret.setLength(0);
		}
	}
}
