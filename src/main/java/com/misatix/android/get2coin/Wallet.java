/*
 * Keeps a coin wallet: a key pair, the active coins, coins staged for a pending transaction, and
 * cash coins, all stored as flat files in app storage and mirrored through Backup. A transaction
 * starts by encrypting request data plus the wallet to the coinage server's key. The server's
 * decrypted reply goes to transactionStarted, which records the pending state and stages
 * nextCoins. tryFinishingTransaction then confirms with the server, and finishNextCoins or
 * cancelNextCoins promotes or drops the staged coins. Coin fields are XOR-masked against other
 * bytes of the same coin, and the static getters unmask them. Background threads poll transaction
 * state and verify cash coins, sharing the public lists and the pending fields with the UI-facing
 * calls.
 */
package com.misatix.android.get2coin;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;

import com.goterl.lazysodium.Sodium;
import com.goterl.lazysodium.SodiumAndroid;
import com.sun.jna.Memory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.MessageBuilder;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jxmpp.jid.impl.JidCreate;

/**
 * Mutable wallet state shared by the caller's thread and the worker threads started here; only
 * tryFinishingTransaction takes a lock, and every file is rewritten in full on each save.
 */
public class Wallet {
	/**
	 * True while the polling thread from checkPendingTransaction runs; it blocks a second thread,
	 * and clearing it from elsewhere ends the polling loop after its current pass.
	 */
	public boolean revokeCheckRunning;
	/**
	 * Active coins of COINSIZE bytes each; they are encrypted into most server requests and
	 * written after the two keys in the "wallet" file.
	 */
	public List<byte[]> coins;
	/**
	 * Coins returned by the server for the pending transaction; finishNextCoins makes this list
	 * the new coins and cancelNextCoins discards it.
	 */
	public List<byte[]> nextCoins;
	/**
	 * Cash records of CASHCOINSIZE bytes: a full coin followed by masked show time, user hash,
	 * show count and state fields.
	 */
	public List<byte[]> cashCoins;
	/**
	 * Transaction history; finishNextCoins, cancelNextCoins and checkPendingTransaction act only
	 * on its last entry.
	 */
	public ArrayList<Transaction> transactions;
	public ArrayList<Transaction> btcTransactions;
	public byte[] pubKey;
	public byte[] privKey;
	/**
	 * Seconds remaining in the 30-second polling window, written by the polling thread and
	 * refreshed on screen through App.updateCurrentActivity.
	 */
	public long secondsLeft;
	
	/**
	 * Held by tryFinishingTransaction, so two threads cannot settle the pending transaction at the
	 * same time.
	 */
	public static Object mTransactLock = new Object();
	
	/**
	 * Coin layout read here: value at bytes 0-7 masked by 32-39, and time, currency and autoverify
	 * packed at 8-15 masked by 40-47.
	 */
	public static int COINSIZE = 112;
	/**
	 * A cash record is one coin plus 48 bytes; each extra field is stored XORed with the coin byte
	 * 112 positions before it, e.g. byte 112 with byte 0+16.
	 */
	public static int CASHCOINSIZE = 160;

	/**
	 * 0 means nothing is pending; types 1 to 8 pick the settle path in tryFinishingTransaction,
	 * and types 1, 3, 6 and 8 also store a target coin in the "pending" file.
	 */
	int pending_type;
	long pending_noteId;
	byte[] pending_transactionId;
	byte[] pending_targetCoin;
	/**
	 * Server-adjusted seconds of the last verify run started by clearance; it starts at 0, so the
	 * first call always runs.
	 */
	long lastClearance;
	/**
	 * While true, the cash verify thread waits in 500 ms steps before it touches the next record.
	 */
	boolean userHandlesCash = false;
	/**
	 * Cash records to add to cashCoins once a type 4, 5 or 7 transaction settles; null when there
	 * are none.
	 */
	List<byte[]> pending_inCash;
	List<byte[]> pending_outCash;
	/**
	 * Guards silentCashcoinVerify so that only one verify thread runs; the thread clears it on
	 * every exit path.
	 */
	boolean sVerifyRunning = false;

	/**
	 * Sends one request to the coinage server and returns the status code, plus the body only on
	 * HTTP 200. Missing phonenumber, accesskey, deviceid and vc parameters are appended first. A
	 * 401 is retried once after swapping server accounts, and a 403 is retried once with a
	 * replaced access key.
	 */
	@SuppressWarnings("deprecation")
	public static App.HttpsResponse SendCoinageHttpsRequest(String urlString, byte[] content) throws Exception
	{
		App.HttpsResponse httpsresp = new App.HttpsResponse();
		String myPhoneNumber = XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNr");
		String myAccessKey = XMPPTransfer.getSharedPreferencesString_Cached("accesskey");
		boolean bNeverAddParams = false;

		// A URL that already carries either default access key gets no phone number or access key
		// appended, though deviceid and vc are still added.
		if (urlString.contains("accesskey=" + App.mDefaultAccesskey1) ||
				urlString.contains("accesskey=" + App.mDefaultAccesskey2))
			bNeverAddParams = true;
		
		if (!bNeverAddParams && !urlString.contains("phonenumber=") &&
				myPhoneNumber != null && myPhoneNumber.length() != 0)
		{
			// The separator depends on whether a query exists yet: "x.php" becomes
			// "x.php?phonenumber=N", and a later parameter is then joined with '&'.
			urlString += (urlString.contains("?") ? '&' : '?') + "phonenumber=" + myPhoneNumber;	
		}
		if (!bNeverAddParams && !urlString.contains("accesskey=") &&
				myAccessKey != null && myAccessKey.length() != 0)
		{
			urlString += (urlString.contains("?") ? '&' : '?') + "accesskey=" + myAccessKey;
		}
		if (!urlString.contains("deviceid="))
		{
			urlString += (urlString.contains("?") ? '&' : '?') + "deviceid=" + XMPPPhonenumber.getAppDeviceId();			
		}
		if (!urlString.contains("vc="))
		{
			urlString += (urlString.contains("?") ? '&' : '?') + "vc=" + App.mVersionCode;			
		}

		// The URL is built once; only the 403 branch rebuilds it, after swapping the access key
		// into the string.
		URL url = new URL(urlString);

		boolean bAccessKeyChanged = false;
		boolean bAccountSwapped = false;
		// Ends by break on 200, on 403 without a usable new key, and on any other status; a 401
		// loops at most once, and a 403 with a new key loops at most once.
		for (;;)
		{
			// A fresh connection is opened on every pass, because a connection that has already
			// returned a response cannot send again.
			HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
			urlConnection.setAllowUserInteraction(false);
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);
			urlConnection.setConnectTimeout(7000);
			urlConnection.setReadTimeout(7000);
			
			// Rebuilt on every pass from the App fields, so a retry after
			// swapCoinageServerAccounts uses whatever those fields then hold.
			String userpass = App.COINAGE_PHPS_USERNAME + ":" + App.COINAGE_PHPS_PASSWORD;
			// Android's Base64.DEFAULT ends the output with a line break, which trim removes so
			// that the header value stays on one line.
			String basicAuth = "Basic " + Base64.encodeToString(userpass.getBytes(),
			                                                    Base64.DEFAULT).trim();
			urlConnection.setRequestProperty ("Authorization", basicAuth);
			
			// With content the body is written as raw bytes in a POST; without content a GET is
			// sent.
			if (content != null)
			{
				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("Connection", "Keep-Alive");
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				
				BufferedOutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
				
				out.write(content);
				out.flush();
				out.close();
			} else {
				urlConnection.setRequestMethod("GET");
	
				// A GET needs an explicit connect, while a POST connects when getOutputStream is
				// called above.
				urlConnection.connect();
			}
	
			httpsresp.statusCode = urlConnection.getResponseCode();
			if (httpsresp.statusCode == HttpsURLConnection.HTTP_OK)
			{
				int len = urlConnection.getContentLength();
				// A length of -1 means the server sent no Content-Length, so the stream is read to
				// its end in 16 KB chunks.
				if (len == -1)
				{
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[16384];
					InputStream is = urlConnection.getInputStream();
					int w;
					while ((w = is.read(buffer)) != -1) {
						if(w > 0) bytes.write(buffer, 0, w);		
					}
					bytes.close();
					byte[] byteArray = bytes.toByteArray();
	
					httpsresp.retData = byteArray;
				} else {
					// With a known length the buffer is filled in place until it is full or the
					// stream ends; bytes not received stay zero, and the inner for runs only once.
					httpsresp.retData = new byte[len];
					BufferedInputStream bin = null;
					for (;;)
					{
						bin = new BufferedInputStream(urlConnection.getInputStream());
						int actual = 0;
						int offset = 0;
						while (offset < httpsresp.retData.length
								&& (actual = bin.read(httpsresp.retData, offset, httpsresp.retData.length - offset)) >= 0) {
							offset += actual;
						}
						break;
					}
					
					bin.close();
				}

				break;
			}
			else if (httpsresp.statusCode == HttpsURLConnection.HTTP_UNAUTHORIZED && !bAccountSwapped)
			{
				// After the accounts are swapped, the loop repeats the same request once.
				App.swapCoinageServerAccounts(userpass);
				bAccountSwapped = true;
			}
			else if (httpsresp.statusCode == HttpsURLConnection.HTTP_FORBIDDEN)
			{
				// The key is taken as the 32 characters after "accesskey=", which is 10 characters
				// long; if fewer follow, substring throws and the exception reaches the caller.
				int pos = urlString.indexOf("accesskey=");
				if (pos != -1 && !bAccessKeyChanged)
				{
					int end = pos + 10 + 32;
					String oldAccessKey = urlString.substring(pos + 10, end);
					String newAccessKey = XMPPPhonenumber.changeAccessKey(oldAccessKey);
					// An empty new key counts as a failed change and falls through to the error
					// toast.
					if (newAccessKey.length() > 0)
					{
						String newUrlString = urlString.replace("accesskey=" + oldAccessKey,
												"accesskey=" + newAccessKey);
						urlString = newUrlString;
						url = new URL(urlString);
						bAccessKeyChanged = true;
						continue;
					}
				}
				// Reached on a 403 when no accesskey parameter exists, the key was already changed
				// once, or no new key came back.
				String errorMsg = App.getContext().getString(R.string.authorizationFailed);
				ToastActivity.ShowToast(errorMsg, httpsresp.statusCode, urlString);
				break;
			}
			else
			{
				// Any other status, or a 401 for both accounts, reaches the caller without data.
				break;
			}
		}
		
		return httpsresp;
	}
	
	/**
	 * Unmasks the coin value by XORing the big-endian long at bytes 0-7 with the long at 32-39;
	 * for example 5 XOR 1 gives a value of 4.
	 */
	static long getCoinValue (byte[] coin)
	{
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.order(ByteOrder.BIG_ENDIAN);
		
		buffer.put (coin, 0, 8);
		buffer.rewind();
		long value = buffer.getLong();
		buffer.clear();
		buffer.put (coin, 32, 8);
		buffer.rewind();
		return value ^ buffer.getLong();
	}
	
	/**
	 * Unmasks the long at bytes 8-15 with 40-47 and keeps only the low 40 bits; the mask
	 * 0x00ffffffffff has ten hex digits set.
	 */
	static long getCoinTime (byte[] coin)
	{
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.order(ByteOrder.BIG_ENDIAN);
		
		buffer.put (coin, 8, 8);
		buffer.rewind();
		long value = buffer.getLong();
		buffer.clear();
		buffer.put (coin, 40, 8);
		buffer.rewind();
		return (value ^ buffer.getLong()) & 0x00ffffffffffL;
	}
	
	/**
	 * The currency is the top 16 bits of the same unmasked word; the shift is arithmetic, so a set
	 * top bit yields a negative value.
	 */
	static int getCoinCurrency (byte[] coin)
	{
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.order(ByteOrder.BIG_ENDIAN);
		
		buffer.put (coin, 8, 8);
		buffer.rewind();
		long value = buffer.getLong();
		buffer.clear();
		buffer.put (coin, 40, 8);
		buffer.rewind();
		return (int) ((value ^ buffer.getLong()) >> 48);
	}
	
	/**
	 * Bit 47 of the unmasked time word, returned as 0 or 1.
	 */
	static int getCoinAutoverify (byte[] coin)
	{
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.order(ByteOrder.BIG_ENDIAN);
		
		buffer.put (coin, 8, 8);
		buffer.rewind();
		long value = buffer.getLong();
		buffer.clear();
		buffer.put (coin, 40, 8);
		buffer.rewind();
		return ((int) ((value ^ buffer.getLong()) >> 47)) & 1;
	}
	
	/**
	 * Tells whether a cash record carries a user hash different from this user's, decoded from the
	 * first 32 hex characters of the own user id. Records shorter than CASHCOINSIZE give false.
	 */
	static boolean getCoinFromOther (byte[] cashCoin)
	{
		if (cashCoin.length < CASHCOINSIZE) return false;

		Sodium sodium = new SodiumAndroid();
		byte[] myMacHash = new byte[16];
		Memory bin_end = new Memory(8L);
		Memory hex_end = new Memory(8L);
		sodium.sodium_hex2bin(myMacHash, 16, App.XMPPGlobals.getMyXmppUserid().getBytes(StandardCharsets.UTF_8), 32, null, bin_end, hex_end);
		byte[] storedMacHash = new byte[16];
		int zerocnt = 0;
		for (int j = 0; j < 16; ++j)
		{
			// The stored hash is bytes 128-143 unmasked with coin bytes 0-15, the same masking
			// that setCoinShowTime uses when it writes the hash.
			storedMacHash[j] = (byte) (cashCoin[j + 128] ^ cashCoin[j]);
			if (storedMacHash[j] == 0) zerocnt++;
		}
		if (zerocnt == 16)
		{
			//an all-zero user id never counts as another user
			return false;
		}
		return !Arrays.equals(myMacHash, storedMacHash);
	}
	
	/**
	 * Show time is bytes 16-23 XOR 112-119; a short record yields 0, which callers read as never
	 * shown.
	 */
	static long getCoinShowTime (byte[] cashCoin)
	{
		if (cashCoin.length < CASHCOINSIZE) return 0;

		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.order(ByteOrder.BIG_ENDIAN);
		
		buffer.put (cashCoin, 16, 8);
		buffer.rewind();
		long value = buffer.getLong();
		buffer.clear();
		buffer.put (cashCoin, 112, 8);
		buffer.rewind();
		return value ^ buffer.getLong();
	}

	/**
	 * Show count is bytes 32-35 XOR 144-147; silentCashcoinVerify stores -1 here for a record it
	 * re-issues unchanged in value.
	 */
	static int getCoinShowCount (byte[] cashCoin)
	{
		if (cashCoin.length < CASHCOINSIZE) return 0;

		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.order(ByteOrder.BIG_ENDIAN);
		
		buffer.put (cashCoin, 32, 4);
		buffer.rewind();
		int value = buffer.getInt();
		buffer.clear();
		buffer.put (cashCoin, 144, 4);
		buffer.rewind();
		return value ^ buffer.getInt();
	}

	/**
	 * State is bytes 36-39 XOR 148-151; silentCashcoinVerify sets 1 when the server reports
	 * cheating.
	 */
	static int getCoinState (byte[] cashCoin)
	{
		if (cashCoin.length < CASHCOINSIZE) return 0;

		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.order(ByteOrder.BIG_ENDIAN);
		
		buffer.put (cashCoin, 36, 4);
		buffer.rewind();
		int value = buffer.getInt();
		buffer.clear();
		buffer.put (cashCoin, 148, 4);
		buffer.rewind();
		return value ^ buffer.getInt();
	}

	/**
	 * Stamps the record with the server-adjusted current time and the own user id.
	 */
	void setCoinShowTime (int idx)
	{
		long userShowTime = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;
		setCoinShowTime(idx, App.XMPPGlobals.getMyXmppUserid(), userShowTime);
	}

	/**
	 * Writes a masked show time, optionally a masked user hash, and, for a non-zero time, a show
	 * count one higher than before. An index past the end is ignored. The list is not saved here,
	 * so the caller must call save.
	 */
	void setCoinShowTime (int idx, String userMacHash, long userShowTime)
	{
		if (cashCoins.size() <= idx) return;
		
		byte[] cashCoin = cashCoins.get(idx);

		ByteBuffer buffer = ByteBuffer.allocate(16);
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.putLong(userShowTime);
		buffer.putLong((long) 0);
		for (int j = 0; j < 16; ++j)
		{
			// The second putLong writes 0, so bytes 120-127 are set equal to coin bytes 24-31 and
			// decode to zero.
			cashCoin[j + 112] = (byte) (buffer.array()[j] ^ cashCoin[j + 16]);
		}

		if (userMacHash != null)
		{
			Sodium sodium = new SodiumAndroid();
			byte[] bin = new byte[16];
			Memory bin_end = new Memory(8L);
			Memory hex_end = new Memory(8L);
			sodium.sodium_hex2bin(bin, 16, userMacHash.getBytes(StandardCharsets.UTF_8), 32, null, bin_end, hex_end);
			for (int j = 0; j < 16; ++j)
			{
				cashCoin[j + 128] = (byte) (bin[j] ^ cashCoin[j]);
			}
		}

		if (userShowTime != 0)
		{
			byte[] showcount = new byte[16];
			for (int j = 0; j < 16; ++j)
				showcount[j] = (byte) (cashCoin[j + 144] ^ cashCoin[j + 32]);
			buffer.rewind();
			buffer.put (showcount, 0, 4);
			buffer.rewind();
			int showCountInt = buffer.getInt();
			// A negative count is clamped before the increment, so a fresh record's -1 becomes 1,
			// and a count of 2 becomes 3.
			if (showCountInt < 0) showCountInt = 0;
			buffer.rewind();
			buffer.putInt(showCountInt + 1);
			// Only the 4 count bytes are written back; the other 12 bytes decoded into showcount
			// are left as they are.
			for (int j = 0; j < 4; ++j)
				cashCoin[j + 144] = (byte) (buffer.array()[j] ^ cashCoin[j + 32]);
		}
		
		cashCoins.set(idx, cashCoin);
	}
	
	/**
	 * Stores a masked state at bytes 148-151 and saves the whole wallet straight away, unlike
	 * setCoinShowTime.
	 */
	void setCoinState (int idx, int newState)
	{
		if (cashCoins.size() <= idx) return;
		
		byte[] cashCoin = cashCoins.get(idx);

		ByteBuffer buffer = ByteBuffer.allocate(4);
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.putInt(newState);
		for (int j = 0; j < 4; ++j)
		{
			cashCoin[j + 148] = (byte) (buffer.array()[j] ^ cashCoin[j + 36]);
		}
		
		cashCoins.set(idx, cashCoin);
		save();
	}
	
	/**
	 * Asks the server for the state of one transaction and settles the wallet when the answer is
	 * final. It returns true only after a finish or a cancel. Other reply codes, non-200 replies
	 * and exceptions, including an empty body, give false.
	 */
	public boolean isPendingFinished (String transactId)
	{
		try
		{
			//check if a transaction is marked as finished
			byte[] trid = new byte[16];
			{
				Sodium sodium = new SodiumAndroid();
				Memory bin_end = new Memory(8L);
				Memory hex_end = new Memory(8L);
				// Only the first 32 hex characters of the id are decoded, into the 16 bytes that
				// are posted as the request body.
				sodium.sodium_hex2bin(trid, 16, transactId.getBytes(StandardCharsets.UTF_8), 32, null, bin_end, hex_end);
			}
			App.HttpsResponse retData = SendCoinageHttpsRequest("https://payserver.example/coinage/transstate.php", trid);
			if (retData.statusCode == HttpsURLConnection.HTTP_OK)
			{
				//'2'/'3': finished, '1': canceled
				byte returnCode = retData.retData[0];
				long ts = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;
				// '3' finishes with autoverify set.
				if (returnCode == '2' || returnCode == '3')
				{
					finishNextCoins(ts, returnCode == '3' ? true : false);
					pending_type = 0;
					savePending();
					return true;
				} else if (returnCode == '1')
				{
					cancelNextCoins(ts);
					pending_type = 0;
					savePending();
					return true;
				}
			}
		} catch (Exception ex)
		{
		}
		return false;
	}
	
	/**
	 * Same query as isPendingFinished, but it only reports: a leading digit '0' to '3' is returned
	 * as 0 to 3, and anything else, or an exception, as -1.
	 */
	static public int checkTrusteeState (String transactId)
	{
		try
		{
			byte[] trid = new byte[16];
			{
				Sodium sodium = new SodiumAndroid();
				Memory bin_end = new Memory(8L);
				Memory hex_end = new Memory(8L);
				sodium.sodium_hex2bin(trid, 16, transactId.getBytes(StandardCharsets.UTF_8), 32, null, bin_end, hex_end);
			}
			App.HttpsResponse retData = SendCoinageHttpsRequest("https://payserver.example/coinage/transstate.php", trid);
			if (retData.statusCode == HttpsURLConnection.HTTP_OK && retData.retData[0] >= '0' && retData.retData[0] <= '3')
			{
				return retData.retData[0] - '0';
			}
		} catch (Exception ex)
		{
		}
		return -1;
	}
	
	/**
	 * Starts a thread that polls the last transaction for up to 30 seconds and then asks the
	 * trustee endpoint for a final answer. It does nothing while a poll is already running, when
	 * the history is empty, or when the last entry is neither unfinished nor settled with
	 * autoverify (low bits 3).
	 */
	public void checkPendingTransaction(final long paymentNoteId)
	{
		if (revokeCheckRunning)
			return;
		
		if (transactions.size() > 0)
		{
			final Transaction trans = transactions.get(transactions.size() - 1);
			if (trans.finishTime == 0 || (trans.state & 3) == 3)
			{
				revokeCheckRunning = true;
				//launch thread to check the transaction status every second for 30 seconds after starting the transaction.
				Thread revokeCheckThread = new Thread(new Runnable()
				{
					@Override
					public void run() {
						do {
							long ts = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;

							// Computed before the sleep: with startTime 1000 and server time 1012
							// it is 18, and 18 % 3 == 0 triggers a server query on this pass.
							secondsLeft = trans.startTime + 30 - ts;
							if (secondsLeft > 0) 
							{
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
								}
							}
							// The server is asked every third second, and once more when the
							// window has run out; for example -1 gives a query and then ends the
							// loop.
							if ((secondsLeft % 3 == 0 || secondsLeft < 0) &&
							    isPendingFinished(trans.transactionId))
							{
								secondsLeft = 0;
							}
							App.updateCurrentActivity();
						} while (secondsLeft > 0 && revokeCheckRunning);

						//check what the result was, update the notification, save it for later use
						Sodium sodium = new SodiumAndroid();
						{
							//send the transaction id to a trustee to check the result for us
							byte[] wallet4trustCheck = new byte[65];
							sodium.sodium_bin2hex(wallet4trustCheck, 65, App.wallet.pubKey, 32);
							byte[] trid = new byte[16];
							Memory bin_end = new Memory(8L);
							Memory hex_end = new Memory(8L);
							sodium.sodium_hex2bin(trid, 16, trans.transactionId.getBytes(StandardCharsets.UTF_8), 32, null, bin_end, hex_end);
							byte[] content = dataPlusNextWallet4Coinage(trid);
							try
							{
								App.HttpsResponse retData = SendCoinageHttpsRequest("https://payserver.example/coinage/transtrust.php?wallet=" + new String(wallet4trustCheck, 0, 64), content);
								// A reply needs at least 24 nonce bytes, 16 MAC bytes and 9
								// plaintext bytes: an 8-byte server timestamp and a 1-byte result
								// code.
								if (retData.statusCode == HttpsURLConnection.HTTP_OK && retData.retData.length >= 40 + 9)
								{
									byte[] nonce = Arrays.copyOf(retData.retData, 24);
									byte[] ciphercoin = Arrays.copyOfRange(retData.retData, 24, retData.retData.length);
									byte[] decrypted = new byte[ciphercoin.length - 16];

									if (sodium.crypto_box_open_easy(decrypted, ciphercoin, ciphercoin.length,
										nonce, App.coinagePubkey, App.wallet.privKey) == 0)
									{
										ByteBuffer buffer = ByteBuffer.allocate(8);
										buffer.order(ByteOrder.BIG_ENDIAN);
										buffer.put (decrypted, 0, 8);
										buffer.rewind();
										long ts = buffer.getLong();
										int rc = decrypted[8];
										// Result codes 2 and 3 finish (3 with autoverify), 1
										// cancels, and any other code leaves the pending state for
										// a later attempt.
										if (rc >= 2) {
											// A negative note id skips the note update; otherwise
											// the ";b=1" marker is stripped from the payment note.
											if (paymentNoteId >= 0)
											{
												DataAdapter da = new DataAdapter();
												da.open(false);
												DataAdapter.BotherMeNoteInfo notePaid = da.fetchBotherMeNote(paymentNoteId);
												String text = notePaid.getText();
												text = text.replace(";b=1","");
												notePaid.setText(text);
												da.updateBotherMeNote(notePaid);
												da.close();
											}
											finishNextCoins(ts, rc == 3 ? true : false);
											pending_type = 0;
											savePending();
										} else if (rc == 1) {
											if (paymentNoteId >= 0)
											{
												DataAdapter da = new DataAdapter();
												da.open(false);
												DataAdapter.BotherMeNoteInfo notePaid = da.fetchBotherMeNote(paymentNoteId);
												String text = notePaid.getText();
												text = text.replace(";b=1","");
												text = text + "[canceled]";
												notePaid.setText(text);
												da.updateBotherMeNote(notePaid);
												da.close();
											}
											cancelNextCoins(ts);
											pending_type = 0;
											savePending();
										}
									}
								}
							} catch (Exception ex)
							{
							}
						}
						App.updateCurrentActivity();
						revokeCheckRunning = false;
					}
				});
				revokeCheckThread.start();
			}
		}
	}
	
	/**
	 * Starts a payment described by a stored note. Fields are read from the note text, the server
	 * is asked for the payment inside a worker thread, a note to the payee is queued, and
	 * settlement is started. It is refused while another transaction is pending.
	 */
	public void initiatePayment(String msgIdent)
	{
		if (App.wallet.pending_type > 0)
		{
			XMPPAlertActivity.ShowToast(App.getContext().getString(R.string.finishPending));
			return;
		}
		
		//Get bugme note details
		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(true);
		// Single quotes in the ident are doubled so that it stays inside the quoted SQL literal.
		DataAdapter.BotherMeNoteInfo allData = dataAdapter.fetchBotherMeNote("ident = '" + String.valueOf(msgIdent).replace("'", "''") + "'");
		dataAdapter.close();

		Sodium sodium = new SodiumAndroid();
		byte[] wallet4txcheck = new byte[65];
		sodium.sodium_bin2hex(wallet4txcheck, 65, App.wallet.pubKey, 32);

		int currency = 0;
		{
			// Each ";key=" field runs up to the next ';'; a field with no following ';' makes
			// substring throw on the calling thread.
			int pos = allData.getText().indexOf(";cur=");
			if (pos >= 0)
			{
				int end = allData.getText().indexOf(';', pos + 5);
				currency = Integer.parseInt(allData.getText().substring(pos + 5, end));
			}
		}
		long paymentSize = 0;
		{
			int pos = allData.getText().indexOf(";pom=");
			// ";pom=" is read only for currency 0, and a ";cdo=" field found below overrides it.
			if (currency == 0 && pos >= 0)
			{
				int end = allData.getText().indexOf(';', pos + 5);
				paymentSize = Long.parseLong(allData.getText().substring(pos + 5, end));
			}
		}
		{
			int pos = allData.getText().indexOf(";cdo=");
			if (pos >= 0)
			{
				int end = allData.getText().indexOf(';', pos + 5);
				long cddollar = Long.parseLong(allData.getText().substring(pos + 5, end));
				// For currency 0 the ";cdo" amount is scaled by 1e10 / btcRate, so 250 with
				// btcRate 50,000 gives 50,000,000; other currencies multiply by 10,000, so 250
				// gives 2,500,000.
				if (currency == 0)
					paymentSize = (long) (cddollar * 1e10 / App.btcRate);
				else
					paymentSize = (long) (cddollar * 10000.0);
			}
		}
		final long finalPaymentSize = paymentSize;
		final int finalCurrency = currency;
		final DataAdapter.BotherMeNoteInfo finalAllData = allData;
		final DataAdapter finalDataAdapter = dataAdapter;
			
		//Request the payment from the coinage server, sending our full active wallet along.
		Thread transactThread = new Thread(new Runnable()
		{
			@Override
			public void run() {
				ByteBuffer buffer = ByteBuffer.allocate(8);
				buffer.order(ByteOrder.BIG_ENDIAN);
				buffer.putLong(finalPaymentSize);
				// The request body is the 8-byte big-endian amount followed by all active coins,
				// encrypted together.
				byte[] content = dataPlusWallet4Coinage(buffer.array());
				try
				{
					App.HttpsResponse retData = SendCoinageHttpsRequest("https://payserver.example/coinage/pay.php?wallet=" +
											  new String(wallet4txcheck, 0, 64) +
									  		  "&currency=" + finalCurrency, content);
					if (retData.statusCode == HttpsURLConnection.HTTP_OK && retData.retData.length > 24 + 16)
					{
						byte[] nonce = Arrays.copyOf(retData.retData, 24);
						byte[] ciphercoin = Arrays.copyOfRange(retData.retData, 24, retData.retData.length);
						byte[] decrypted = new byte[ciphercoin.length - 16];

						if (sodium.crypto_box_open_easy(decrypted, ciphercoin, ciphercoin.length,
							nonce, App.coinagePubkey, App.wallet.privKey) == 0)
						{
							String filename = "";
							{
								// Every ';'-separated part after ";f=" counts as a file; one part
								// is shown by its last path segment, several by the "n files"
								// text.
								int pos = finalAllData.getText().indexOf(";f=");
								if (pos >= 0)
								{
									String[] filenames = finalAllData.getText().substring(pos+3).split(";");
									if (filenames.length > 1) filename = App.getContext().getString(R.string.nFiles)
											.replace("%COUNT%", String.format("%d", filenames.length));
									else filename = filenames[0].substring(filenames[0].lastIndexOf('/')+1);
								}
							}

							// Decrypted reply layout: 16-byte transaction id, the target coin,
							// then the coins of the new wallet.
							byte[] transactionId = Arrays.copyOfRange(decrypted, 0, 16);
							byte[] targetCoin = Arrays.copyOfRange(decrypted, 16, COINSIZE + 16);
							
							long paymentNoteTime = System.currentTimeMillis() / 1000;
							int ourVersionCode = App.mVersionCode;

							ArrayList<byte[]> newWallet = new ArrayList<byte[]>();
							// The ciphertext is 16 MAC bytes plus 16 + COINSIZE + n*COINSIZE
							// plaintext bytes; with n = 3 it is 480 bytes long, and (480 - 32 -
							// 112) / 112 = 3.
							for (int i = 0; i < (ciphercoin.length - 32 - COINSIZE) / COINSIZE; ++i)
							{
								byte[] newWalletCoin = Arrays.copyOfRange(decrypted, 16 + COINSIZE + i * COINSIZE,
										16 + COINSIZE + (i + 1) * COINSIZE);
								newWallet.add(newWalletCoin);
							}
							
							//send a note to the target
							Calendar cal = Calendar.getInstance();
							cal.add(Calendar.DAY_OF_YEAR, 7);

							long noteTime = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000;
							long noteTimeEnd = cal.getTimeInMillis() + App.mDiffNosServerTimeVsLocalTime * 1000;
							
							DataAdapter.BotherMeNoteInfo newnote = new DataAdapter.BotherMeNoteInfo(65536, noteTime,
					    		noteTimeEnd, -1);

							// The payee note carries the transaction id and target coin as Base64,
							// followed by ";d=" and the display name.
							String filenameAndPaymentInfo = Base64.encodeToString(Arrays.copyOf(decrypted, COINSIZE + 16), Base64.NO_WRAP).trim();
							filenameAndPaymentInfo += ";d=" + filename;
							newnote.setText(filenameAndPaymentInfo);
	
							newnote.setMsgTo(finalAllData.getMsgGroup());
							newnote.setMsgGroup(finalAllData.getMsgGroup());
	
							newnote.setBugMeMode(2); //only send to selected participant
							newnote.setSelfieCheck(false);
							newnote.setSendState(4); //don't send this note yet
							
							finalDataAdapter.open(false);
							finalDataAdapter.createBotherMeNote(newnote);
							finalDataAdapter.close();
							App.updateCurrentActivity();
							
							// transactionStarted returns prepareNextCoins' result, which is always
							// true, so the note is always sent; for type 2,
							// tryFinishingTransaction then starts checkPendingTransaction.
							if (transactionStarted(2, transactionId, null, newWallet, null, null, newnote, filename,
									getCoinCurrency(targetCoin)))
							{
								//send imperative note (payment!)
								{
									XMPPTransfer xmppTransfer = new XMPPTransfer(true);
									xmppTransfer.SendGroupNote(newnote, newnote.getMsgGroup(), null);
								}

								tryFinishingTransaction(false);
							}
						} else {
							XMPPAlertActivity.ShowToast(App.getContext().getString(R.string.transactionNotPossible));
						}
					} else {
						XMPPAlertActivity.ShowToast(App.getContext().getString(R.string.transactionNotPossible));
					}
				} catch (Exception ex)
				{
					XMPPAlertActivity.ShowToast(App.getContext().getString(R.string.transactionNotPossible));
				}
			}
		});
		transactThread.start();
	}
	
	/**
	 * Runs one background pass over cashCoins that asks the server to verify records due for a
	 * check. A record is replaced when the server re-issues it, and its state is set or it is
	 * removed when the server reports cheating. The pass stops early when a transaction becomes
	 * pending or an exception occurs.
	 */
	public void silentCashcoinVerify ()
	{
		if (sVerifyRunning) return;
		sVerifyRunning = true;
		//launch a verification thread
		Thread scvThread = new Thread(new Runnable()
		{
			@Override
			public void run() {
				//coins from others are verified once shown (if not yet timestamped or autoverifying),
				//own coins 48 hours after being shown

				try {
					for (int i = 0; i < cashCoins.size(); ++i)
					{
						while (userHandlesCash)
						{
							Thread.sleep(500);
						}
						
						if (pending_type > 0)
						{
							sVerifyRunning = false;
							return;
						}
						
						// The list can shrink while the thread sleeps, so the index is checked
						// again before it is used.
						if (i >= cashCoins.size()) continue;
						
						byte[] cashCoin = cashCoins.get(i);
						long ts = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;
						// Another user's record is due once it has been shown and either has no
						// show time or autoverifies; an own record is due more than 172,800
						// seconds after it was shown, so a show at 1,000,000 is due at 1,172,801.
						boolean tooOld =
								((getCoinFromOther(cashCoin) && getCoinShowCount(cashCoin) > 0) &&
										(getCoinShowTime(cashCoin) == 0 || getCoinAutoverify(cashCoin) == 1)) ||
							   (!getCoinFromOther(cashCoin) && getCoinShowTime(cashCoin) > 0 &&
								ts - getCoinShowTime(cashCoin) > 48 * 3600);
						if (tooOld)
						{
							// Request data: a 1-byte flag of 1 and the coin part of the record,
							// sent together with the encrypted active wallet.
							byte[] content = new byte[1 + COINSIZE];
							content[0] = 1;
							System.arraycopy(cashCoin, 0, content, 1, COINSIZE);

							Sodium sodium = new SodiumAndroid();
							byte[] wallet4trustCheck = new byte[65];
							sodium.sodium_bin2hex(wallet4trustCheck, 65, App.wallet.pubKey, 32);
							content = App.wallet.dataPlusWallet4Coinage(content);
							App.HttpsResponse retData = SendCoinageHttpsRequest("https://payserver.example/coinage/svericash.php?wallet=" +
											  new String(wallet4trustCheck, 0, 64), content);
							if (retData.statusCode == HttpsURLConnection.HTTP_OK)
							{
								if (retData.retData.length > 24 + 16)
								{
									byte[] nonce = Arrays.copyOf(retData.retData, 24);
									byte[] ciphercoin = Arrays.copyOfRange(retData.retData, 24, retData.retData.length);
									byte[] decrypted = new byte[ciphercoin.length - 16];

									if (sodium.crypto_box_open_easy(decrypted, ciphercoin, ciphercoin.length,
										nonce, App.coinagePubkey, App.wallet.privKey) == 0)
									{
										byte[] transactionId = Arrays.copyOfRange(decrypted, 0, 16);
										byte[] targetCoin = Arrays.copyOfRange(decrypted, 16, COINSIZE + 16);
										String usage = App.getContext().getString(R.string.cashVerified);

										// The new wallet is a copy of the current coins, so
										// settling this exchange leaves the active coins
										// unchanged.
										ArrayList<byte[]> newWallet;
										newWallet = new ArrayList<byte[]>();
										for (int j = 0; j < App.wallet.coins.size(); ++j)
										{
											byte[] coin = App.wallet.coins.get(j);
											newWallet.add(coin);
										}
										
										// Equal values mean the re-issued coin counts as a normal
										// coin: its user hash decodes to zero, so it no longer
										// counts as from another user.
										boolean normalCoinReceived = getCoinValue(cashCoin) == getCoinValue(targetCoin);
										byte[] storeCash = new byte[CASHCOINSIZE];
										// The copies from target bytes 16-31 make the show time
										// and bytes 120-127 decode to zero, because each is XORed
										// with the same bytes again.
										System.arraycopy(targetCoin,  0, storeCash, 0, COINSIZE);
										System.arraycopy(targetCoin, 16, storeCash, COINSIZE, 8);
										System.arraycopy(targetCoin, 24, storeCash, COINSIZE + 8, 8);
										for (int j = 0; j < 16; ++j)
										{
											if (normalCoinReceived)
												storeCash[COINSIZE + 16 + j] = targetCoin[j];
											else
												storeCash[COINSIZE + 16 + j] = (byte) (cashCoin[COINSIZE + 16 + j] ^ cashCoin[j] ^ targetCoin[j]);
										}
										
										//show time 0; show count -1 for a normal coin, 0 otherwise
										ByteBuffer buffer = ByteBuffer.allocate(16);
										buffer.order(ByteOrder.BIG_ENDIAN);
										// For a normal coin the count decodes to -1; otherwise
										// copying the mask bytes makes it decode to 0.
										buffer.putInt(-1);
										for (int j = 0; j < 4; ++j)
										{
											if (normalCoinReceived)
												storeCash[COINSIZE + 32 + j] = (byte) (buffer.array()[j] ^ targetCoin[j + 32]);
											else
												storeCash[COINSIZE + 32 + j] = targetCoin[j + 32];
										}
										for (int j = 0; j < 12; ++j)
										{
											//the currency and other bytes should be intact
											storeCash[COINSIZE + 32 + 4 + j] = targetCoin[32 + 4 + j];
										}
										// Type 7 records the new record as incoming cash and the
										// old one as outgoing; the old record is removed and saved
										// before settling, and the new one is appended by
										// finishTransaction0 on success.
										if (App.wallet.transactionStarted(7, transactionId, null, newWallet, Arrays.asList(storeCash),
											Arrays.asList(cashCoin), null, usage,
											getCoinCurrency(targetCoin)))
										{
											App.wallet.cashCoins.remove(i);
											App.wallet.save();
											
											if (App.wallet.tryFinishingTransaction(false))
											{
												// On success the removed slot is revisited; the
												// appended record sits at the end and is reached
												// later in the same pass.
												--i;
												App.updateCurrentActivity();
											}
										}
									}
								}
								// This reply check runs even after the record was re-issued and
								// removed above, in which case index i points at the next record.
								if (retData.retData.length > 0 &&
										new String(retData.retData, "UTF-8").equals("Cheater6"))
								{
									setCoinState(i, 1); //cheater - check failed!
								}
								
								try
								{
									Thread.sleep(500);
								} catch (InterruptedException e) {
								}
							}
						}
						else if (!getCoinFromOther(cashCoin) && getCoinShowCount(cashCoin) > 0)
						{
							byte[] content = new byte[1 + COINSIZE];
							content[0] = 1;
							System.arraycopy(cashCoin, 0, content, 1, COINSIZE);

							Sodium sodium = new SodiumAndroid();
							byte[] wallet4trustCheck = new byte[65];
							sodium.sodium_bin2hex(wallet4trustCheck, 65, App.wallet.pubKey, 32);
							content = App.wallet.dataPlusWallet4Coinage(content);
							App.HttpsResponse retData = SendCoinageHttpsRequest("https://payserver.example/coinage/cvericash.php?wallet=" +
											  new String(wallet4trustCheck, 0, 64), content);
							if (retData.statusCode == HttpsURLConnection.HTTP_OK)
							{
								if (retData.retData.length > 0 &&
									new String(retData.retData, "UTF-8").equals("Cheater6"))
								{
									App.wallet.cashCoins.remove(i);
									App.wallet.save(); //remove the cheating coin
									--i;
									
									App.updateCurrentActivity();
								}
								try
								{
									Thread.sleep(500);
								} catch (InterruptedException e) {
								}
							}
						}
					}
				} catch (Exception e) {
				}

				sVerifyRunning = false;
			}
		});

		scvThread.start();
	}
	
	/**
	 * load runs first because it creates empty history lists, which loadTransactions and
	 * loadBtcTransactions then fill.
	 */
	public Wallet()
	{
		load();
		loadTransactions();
		loadBtcTransactions();
	}

	/**
	 * Reads the wallet, nextCoins, cashCoins and pending files, starting from backups when the
	 * wallet or cash file is empty or missing. Read errors are swallowed, so a bad file leaves
	 * that part empty or partly filled.
	 */
	@SuppressWarnings("deprecation")
	public void load ()
	{
	    coins = new ArrayList<byte[]>();
	    File file = new File (App.getContext().getFilesDir(), "wallet");
		int len = (int) file.length();

		byte[] fullContent;

		// A missing file has length 0, so a first start downloads the backup instead; this call
		// does not read that file afterwards, and the keys keep their previous values.
		if (len > 0)
		{
			fullContent = new byte [len];
			try
			{
				BufferedInputStream bin = new BufferedInputStream (new FileInputStream (file));
				DataInputStream din = new DataInputStream (bin);
				din.readFully (fullContent);
				pubKey  = Arrays.copyOf (fullContent, 32);
				privKey = Arrays.copyOfRange (fullContent, 32, 64);
				// Layout: 32-byte public key, 32-byte private key, then whole coins; a partial
				// coin at the end is ignored.
				for (int i = 0; i < (len - 64) / COINSIZE; ++i)
					coins.add (Arrays.copyOfRange (fullContent, i*COINSIZE + 64, (i + 1)*COINSIZE + 64));
			}
			catch (Exception e) {}
		} else {
			Backup backup = new Backup();
			backup.download(file.getAbsolutePath(), true, false);
		}

	    nextCoins = new ArrayList<byte[]>();
	    file = new File (App.getContext().getFilesDir(), "nextCoins");
		len = (int) file.length();
		fullContent = new byte [len];
		try
		{
			BufferedInputStream bin = new BufferedInputStream (new FileInputStream (file));
			DataInputStream din = new DataInputStream (bin);
			din.readFully (fullContent);
			for (int i = 0; i < len / COINSIZE; ++i)
				nextCoins.add (Arrays.copyOfRange (fullContent, i*COINSIZE, (i + 1)*COINSIZE));
		}
		catch (Exception e) {}

	    file = new File (App.getContext().getFilesDir(), "cashCoins");
		len = (int) file.length();
		fullContent = new byte [len];
		cashCoins = new ArrayList<byte[]>();
		// The file is parsed only when its length is a whole number of records; a length of 0 also
		// qualifies and yields an empty list.
		if (len%CASHCOINSIZE == 0)
		try
		{
			BufferedInputStream bin = new BufferedInputStream (new FileInputStream (file));
			DataInputStream din = new DataInputStream (bin);
			din.readFully (fullContent);
			for (int i = 0; i < len / CASHCOINSIZE; ++i)
				cashCoins.add (Arrays.copyOfRange (fullContent, i*CASHCOINSIZE, (i + 1)*CASHCOINSIZE));
		}
		catch (Exception e) {}
		
		if (len == 0)
		{
			Backup backup = new Backup();
			backup.download(file.getAbsolutePath(), false, true);
		}
		
		
		file = new File (App.getContext().getFilesDir(), "pending");
		try
		{
			BufferedInputStream bin = new BufferedInputStream (new FileInputStream (file));
			DataInputStream din = new DataInputStream (bin);
			// Pending layout, matching savePending: int type; for a type above 0, a 16-byte id, a
			// target coin for types 1, 3, 6 and 8, a long note id, then two count-prefixed lists
			// of cash records.
			pending_type = din.readInt();
			
			if (pending_type > 0)
			{
				pending_transactionId = new byte[16];
				din.read(pending_transactionId, 0, 16);
				if (pending_type == 1 || pending_type == 3 || pending_type == 6 || pending_type == 8)
				{
					pending_targetCoin = new byte[COINSIZE];
					din.read(pending_targetCoin, 0, COINSIZE);
				} else {
					pending_targetCoin = null;
				}
				pending_noteId = din.readLong();
				int pending_inCash_num = din.readInt();
				// A count of 0 is loaded as null, which tryFinishingTransaction treats as no cash
				// to add.
				if (pending_inCash_num == 0)
				{
					pending_inCash = null;
				} else {
					pending_inCash = new ArrayList<byte[]>();
					for (int i = 0; i < pending_inCash_num; ++i)
					{
						byte[] l_inCash = new byte[CASHCOINSIZE];
						din.read(l_inCash, 0, CASHCOINSIZE);
						pending_inCash.add(l_inCash);
					}
				}
				int pending_outCash_num = din.readInt();
				if (pending_outCash_num == 0)
				{
					pending_outCash = null;
				} else {
					pending_outCash = new ArrayList<byte[]>();
					for (int i = 0; i < pending_outCash_num; ++i)
					{
						byte[] l_outCash = new byte[CASHCOINSIZE];
						din.read(l_outCash, 0, CASHCOINSIZE);
						pending_outCash.add(l_outCash);
					}
				}
			}
			din.close();
		} catch (Exception ex) {	
		}
		
		// The history lists are reset here, so calling load alone leaves them empty until the
		// load*Transactions methods run.
		transactions = new ArrayList<Transaction>();
		btcTransactions = new ArrayList<Transaction>();

		secondsLeft = 0;
	}
	
	/**
	 * Rewrites the wallet, nextCoins and cashCoins files in full from memory and pushes the wallet
	 * and cash files to backup when they hold value or were uploaded before. Exceptions are
	 * swallowed file by file.
	 */
	public void save()
	{
		File file = new File(App.getContext().getFilesDir(), "wallet");
		FileOutputStream out;
		try
		{
			if (!file.exists())
				file.createNewFile();
			out = new FileOutputStream (file);
			out.write (pubKey);
			out.write (privKey);
			for (int i = 0; i < coins.size(); ++i) { out.write (coins.get(i)); }
			out.close();
		} catch (Exception e) {}
		// Records the phone number that was in use when the wallet was last saved.
		XMPPTransfer.putSharedPreferencesString_Cached("XmppPhoneNrForWallet", 
						XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNr"));
		Backup backup = new Backup();
		// getTotal counts only currency 0, so a wallet holding only other currencies is uploaded
		// only if it has been uploaded before.
		if (getTotal() > 0 || backup.hasEverBeenUploaded(file.getAbsolutePath()))
			backup.upload(file.getAbsolutePath(), true, false);
		
		file = new File (App.getContext().getFilesDir(), "nextCoins");
		FileOutputStream nextout;
		try
		{
			if (!file.exists())
				file.createNewFile();
			nextout = new FileOutputStream (file);
			for (int i = 0; i < nextCoins.size(); ++i) { nextout.write (nextCoins.get(i)); }
			nextout.close();
		} catch (Exception e) {}
		
		file = new File (App.getContext().getFilesDir(), "cashCoins");
		FileOutputStream cashout;
		// An empty cash list deletes both the local file and its backup instead of writing a
		// zero-length file.
		if (cashCoins.size() > 0)
		{
			try
			{
				if (!file.exists())
					file.createNewFile();
				cashout = new FileOutputStream (file);
				for (int i = 0; i < cashCoins.size(); ++i) { cashout.write (cashCoins.get(i)); }
				cashout.close();
			} catch (Exception e) {}
			backup = new Backup();
			if (getCashTotal() > 0 || backup.hasEverBeenUploaded(file.getAbsolutePath()))
				backup.upload(file.getAbsolutePath(), false, true);
		} else {
			file.delete();
			backup = new Backup();
			backup.remove(file.getAbsolutePath());
		}
	}
	
	/**
	 * Creates a fresh crypto_box key pair, 32 bytes each, and saves it; any coins stay in memory
	 * and are written under the new keys.
	 */
	public void createKeys()
	{
		Sodium sodium = new SodiumAndroid();
		pubKey  = new byte[32];
		privKey = new byte[32];
		sodium.crypto_box_keypair (pubKey, privKey);
		save();
	}
	
	/**
	 * On a worker thread: new keys, then registration; any status other than 200, including 0 for
	 * a failure, wipes the wallet through terminate.
	 */
	public void ensureRegisteredWallet (final boolean silent)
	{
		Thread registerThread = new Thread(new Runnable()
		{
			@Override
			public void run() {
				//Register our wallet with the Coinage server.
				createKeys();
				
				long ret = registerWalletCore();	
				if (ret == 200) {
					if (!silent) {
						String msg = App.getContext().getString(R.string.walletCreated); 
						ToastActivity.ShowToast(msg, 0, "");
					}
				} else {
					terminate();
				}
			}
		});
		registerThread.start();
	}
	
	/**
	 * Posts the raw public key for the current user id; it returns the HTTP status, or 0 when the
	 * user id is empty or the request throws.
	 */
	public long registerWalletCore()
	{
		try
		{
			String userId = App.XMPPGlobals.getMyXmppUserid();
			if (!userId.isEmpty())
			{
				long ret = SendCoinageHttpsRequest("https://payserver.example/coinage/registerwallet.php?userid=" + userId, pubKey).statusCode;
				return ret;
			}
		} catch (Exception ex) { }
		return 0;
	}
	
	/**
	 * Sums coin values of currency 0 only; getTotal(int) is the same sum for a chosen currency.
	 */
	public long getTotal()
	{
		long total = 0;
		for (int i = 0; i < coins.size(); ++i)
		{
			if (getCoinCurrency(coins.get(i)) == 0)
				total += getCoinValue (coins.get (i));
		}
		return total;
	}
	
	public long getTotal(int currency)
	{
		long total = 0;
		for (int i = 0; i < coins.size(); ++i)
		{
			if (getCoinCurrency(coins.get(i)) == currency)
				total += getCoinValue (coins.get (i));
		}
		return total;
	}
	
	/**
	 * Same sums over cash records, using only their first COINSIZE bytes.
	 */
	public long getCashTotal()
	{
		long total = 0;
		for (int i = 0; i < cashCoins.size(); ++i)
		{
			if (getCoinCurrency(cashCoins.get(i)) == 0)
				total += getCoinValue (cashCoins.get (i));
		}
		return total;
	}
	
	public long getCashTotal(int currency)
	{
		long total = 0;
		for (int i = 0; i < cashCoins.size(); ++i)
		{
			if (getCoinCurrency(cashCoins.get(i)) == currency)
				total += getCoinValue (cashCoins.get (i));
		}
		return total;
	}
	
	/**
	 * Stages the server's coins as nextCoins and records the net change as a transaction. It
	 * always returns true. Without a public key nothing is staged or saved, and the recorded
	 * amount is minus the current total.
	 */
	public boolean prepareNextCoins (ArrayList<byte[]> coinage, String msg_user_id, byte[] trid, long ts, String usage, int currency)
	{
		Transaction t = new Transaction();
		t.amount = 0;
		t.currency = currency;

		// The net amount covers all currencies: current coins of 700 and 300 replaced by one coin
		// of 600 give -400.
		for (int i = 0; i < coins.size(); ++i)
		{
			t.amount -= getCoinValue (coins.get (i));
		}
		nextCoins.clear();

		if (pubKey != null)
		{
			for (int i = 0; i < coinage.size(); ++i)
			{
				nextCoins.add (coinage.get(i));
				t.amount += getCoinValue (coinage.get (i));
			}
			// The staged coins are written to disk before the server confirms, so they survive a
			// restart.
			save();
		}

		// A zero net change records no transaction, so the last history entry then belongs to an
		// earlier transaction.
		if (t.amount != 0)
		{
			t.usage = usage;
			t.userid = msg_user_id;
			//hex-encode transaction id
			{
				Sodium sodium = new SodiumAndroid();
				byte[] status_bin = new byte[33];
				sodium.sodium_bin2hex(status_bin, 33, trid, 16);
				t.transactionId = new String(status_bin, 0, 32);
			}
			t.startTime = ts;
			t.currency = currency;
			t.finishTime = 0;
			transactions.add(t);
			saveTransactions();
		}
		return true;
	}
	
	public void addBtcTransaction (long amount, String msg_user_id, byte[] trid, long ts, String usage)
	{
		Transaction t = new Transaction();
		t.amount = amount;
		t.usage = usage;
		t.userid = msg_user_id;
		//hex-encode transaction id
		{
			Sodium sodium = new SodiumAndroid();
			byte[] status_bin = new byte[33];
			sodium.sodium_bin2hex(status_bin, 33, trid, 16);
			t.transactionId = new String(status_bin, 0, 32);
		}
		t.startTime = ts;
		t.currency = 0; //BTC
		t.state = 2;
		t.finishTime = 0;
		// The amount is in satoshi: 500,000 with btcRate 50,000 gives 25,000 cents.
		t.cents = (long) (t.amount * 1e-6 * App.btcRate);
		btcTransactions.add(t);
		saveBtcTransactions();
	}
	
	/**
	 * Settles the last transaction as finished only if its low two bits are 0, so a repeated
	 * finish or cancel is ignored. It keeps bit 4, sets the low bits to 3 with autoverify and to 2
	 * without, then makes nextCoins the active list and saves.
	 */
	public void finishNextCoins(long ts, boolean autoverify)
	{
		if (transactions.size() > 0)
		{
			Transaction t = transactions.get(transactions.size() - 1);
			if ((t.state & 3) == 0)
			{
				t.finishTime = ts;
				t.state = (t.state & 4) + (autoverify ? 3 : 2);

				if (t.currency == 0)
					t.cents = (long) (t.amount * 1e-10 * App.btcRate);
				
				saveTransactions();

				// The staged list itself becomes the coin list, and a new empty list takes its
				// place as nextCoins.
				coins = nextCoins;
				nextCoins = new ArrayList<byte[]>();
				save();
			}
		}
	}
	
	/**
	 * Marks the last unsettled transaction as canceled (low bits 1) and drops the staged coins;
	 * the active coins are untouched.
	 */
	public void cancelNextCoins(long ts)
	{
		if (transactions.size() > 0)
		{
			Transaction t = transactions.get(transactions.size() - 1);
			if ((t.state & 3) == 0)
			{
				t.finishTime = ts;
				t.state = (t.state & 4) + 1;

				if (t.currency == 0)
					t.cents = (long) (t.amount * 1e-10 * App.btcRate);
				
				saveTransactions();

				nextCoins = new ArrayList<byte[]>();
				save();
			}
		}
	}
	
	/**
	 * Parses the "transactions" file written by saveTransactions. A truncated record throws and
	 * ends parsing, keeping the entries read so far.
	 */
	public void loadTransactions()
	{
		transactions = new ArrayList<Transaction>();
	    File file = new File (App.getContext().getFilesDir(), "transactions");
	    try {
	    	if(file.exists()){
	    		FileInputStream fis = new FileInputStream(file);
	    		byte[] buffer = new byte[(int) file.length()];

	    		int read_total = 0;
	    		while (read_total < file.length())
	    		{
	    			read_total += fis.read(buffer, read_total, (int) file.length() - read_total);	
	    		}
	    		fis.close();

	    		{
		    		Sodium sodium = new SodiumAndroid();
	    			byte[] status_bin = new byte[33];
	    			int off = 0;
	    			while (off < file.length())
	    			{
	    				Transaction t = new Transaction();
	    				// Record layout: 16-byte id and 16-byte user id, both read back as 32 hex
	    				// characters, then a length byte and that many UTF-8 usage bytes.
	    				sodium.sodium_bin2hex(status_bin, 33, Arrays.copyOfRange(buffer, off, off+16), 16);
	    				t.transactionId = new String(Arrays.copyOf(status_bin, 32), StandardCharsets.UTF_8);
	    				sodium.sodium_bin2hex(status_bin, 33, Arrays.copyOfRange(buffer, off+16, off+32), 16);
	    				t.userid = new String(Arrays.copyOf(status_bin, 32), StandardCharsets.UTF_8);
	    				int offStr = buffer[off+32] & 0xff;
	    				t.usage = new String(Arrays.copyOfRange(buffer, off+33, off+33+offStr), StandardCharsets.UTF_8);
	    				off += 33 + offStr;
	    				// Then four longs: amount, currency in the top 16 bits over a 48-bit start
	    				// time, state, and finish time with a flag above bit 48.
	    				ByteBuffer bb = ByteBuffer.allocate(32);
	    				bb.put(buffer, off, 32);
	    				bb.rewind();
	    				t.amount = bb.getLong();
	    				long val = bb.getLong();
	    				t.currency = (int) (val >> 48);
	    				t.startTime = val & 0x0000_ffff_ffff_ffffl;
	    				t.state = bb.getLong();
	    				t.finishTime = bb.getLong();
	    				// A flag above bit 48 means an 8-byte cents field follows; a record with a
	    				// 5-byte usage is 70 bytes, or 78 with cents.
	    				if ((t.finishTime >> 48) > 0)
	    				{
	    					t.finishTime &= 0x0000_ffff_ffff_ffffl;
	    					off += 32;
	    		    		bb.clear();
		    				bb.put(buffer, off, 8);
	    		    		bb.rewind();
	    		    		t.cents = bb.getLong();
		    				off += 8;
	    				} else {
	    					off += 32;
	    				}
	    				transactions.add(t);
	    			}
	    		}
	    	}
	    } catch(Exception e){}
	}
	
	/**
	 * Same scheme as loadTransactions, except the user id is a length-prefixed UTF-8 string and no
	 * currency is packed into the start time.
	 */
	public void loadBtcTransactions()
	{
		btcTransactions = new ArrayList<Transaction>();
	    File file = new File (App.getContext().getFilesDir(), "btctransactions");
	    try {
	    	if(file.exists()){
	    		FileInputStream fis = new FileInputStream(file);
	    		byte[] buffer = new byte[(int) file.length()];

	    		int read_total = 0;
	    		while (read_total < file.length())
	    		{
	    			read_total += fis.read(buffer, read_total, (int) file.length() - read_total);	
	    		}
	    		fis.close();
	    		
	    		{
		    		Sodium sodium = new SodiumAndroid();
	    			byte[] status_bin = new byte[33];
	    			int off = 0;
	    			while (off < file.length())
	    			{
	    				Transaction t = new Transaction();
	    				sodium.sodium_bin2hex(status_bin, 33, Arrays.copyOfRange(buffer, off, off+16), 16);
	    				t.transactionId = new String(Arrays.copyOf(status_bin, 32), StandardCharsets.UTF_8);
	    				int offStr = buffer[off+16] & 0xff;
	    	    		t.userid = new String(Arrays.copyOfRange(buffer, off+17, off+17+offStr), StandardCharsets.UTF_8);
	    	    		off += 17 + offStr;
	    				offStr = buffer[off] & 0xff;
	    	    		t.usage = new String(Arrays.copyOfRange(buffer, off+1, off+1+offStr), StandardCharsets.UTF_8);
	    	    		off += 1 + offStr;
	    				ByteBuffer bb = ByteBuffer.allocate(32);
	    				bb.put(buffer, off, 32);
	    				bb.rewind();
	    				t.amount = bb.getLong();
	    				t.startTime = bb.getLong();
	    				t.state = bb.getLong();
	    				t.finishTime = bb.getLong();
	    				if ((t.finishTime >> 48) > 0)
	    				{
	    					t.finishTime &= 0x0000_ffff_ffff_ffffl;
	    					off += 32;
	    		    		bb.clear();
		    				bb.put(buffer, off, 8);
	    		    		bb.rewind();
	    		    		t.cents = bb.getLong();
		    				off += 8;
	    				} else {
	    					off += 32;
	    				}
	    				btcTransactions.add(t);
	    			}
	    		}
	    	}
	    } catch(Exception e){}
	}
	
	/**
	 * Rewrites the whole history each time, in the record layout that loadTransactions parses.
	 */
	public void saveTransactions()
	{
	    File file = new File(App.getContext().getFilesDir(), "transactions");
	    try
	    {
			Sodium sodium = new SodiumAndroid();
			FileOutputStream out = new FileOutputStream (file);
	    	for (int i = 0; i < transactions.size(); ++i)
	    	{
	    		Transaction t = transactions.get(i);
	    		byte[] status = new byte[16];
			    Memory bin_end = new Memory(8L);
			    Memory hex_end = new Memory(8L);
			    sodium.sodium_hex2bin(status, 16, t.transactionId.getBytes(StandardCharsets.UTF_8), 32, null, bin_end, hex_end);
	    		out.write (status);
	    		// A user id of "0" is stored as 16 zero bytes and comes back as 32 '0' characters.
	    		if (t.userid.equals("0"))
	    			sodium.sodium_memzero(status, 16);
	    		else
	    			sodium.sodium_hex2bin(status, 16, t.userid.getBytes(StandardCharsets.UTF_8), 32, null, bin_end, hex_end);
	    		out.write (status);
	    		byte[] usageArr = t.usage.getBytes(StandardCharsets.UTF_8);
	    		// Usage is cut to 240 bytes, so its length fits in the single byte written next.
	    		if (usageArr.length > 240) usageArr = Arrays.copyOfRange(usageArr, 0, 240);
	    		out.write (usageArr.length);
	    		out.write (usageArr);
	    		ByteBuffer buffer = ByteBuffer.allocate(32 + (t.cents != 0 ? 8 : 0));
	    		buffer.putLong(t.amount);
	    		// The start time must fit in 48 bits, because the currency occupies the bits above
	    		// it.
	    		buffer.putLong(((long) t.currency << 48) + t.startTime);
	    		buffer.putLong(t.state);
	    		// The 1 << 48 marker tells the loader that a cents long follows; a cents value of
	    		// 0 is not stored and loads back as an unset field.
	    		buffer.putLong(((t.cents != 0 ? 1L : 0L) << 48) + t.finishTime);
	    		if (t.cents != 0)
	    			buffer.putLong(t.cents);
	    		out.write (buffer.array());
	    	}
			out.close();
		} catch (Exception e) {}
	}

	public void saveBtcTransactions()
	{
	    File file = new File(App.getContext().getFilesDir(), "btctransactions");
	    try
	    {
			Sodium sodium = new SodiumAndroid();
			FileOutputStream out = new FileOutputStream (file);
	    	for (int i = 0; i < btcTransactions.size(); ++i)
	    	{
	    		Transaction t = btcTransactions.get(i);
	    		byte[] status = new byte[16];
			    Memory bin_end = new Memory(8L);
			    Memory hex_end = new Memory(8L);
			    sodium.sodium_hex2bin(status, 16, t.transactionId.getBytes(StandardCharsets.UTF_8), 32, null, bin_end, hex_end);
	    		out.write (status);
	    		byte[] useridArr = t.userid.getBytes(StandardCharsets.UTF_8);
	    		out.write(useridArr.length);
	    		out.write (useridArr);
	    		byte[] usageArr = t.usage.getBytes(StandardCharsets.UTF_8);
	    		if (usageArr.length > 240) usageArr = Arrays.copyOfRange(usageArr, 0, 240);
	    		out.write (usageArr.length);
	    		out.write (usageArr);
	    		ByteBuffer buffer = ByteBuffer.allocate(32 + (t.cents != 0 ? 8 : 0));
	    		buffer.putLong(t.amount);
	    		buffer.putLong(t.startTime);
	    		buffer.putLong(t.state);
	    		buffer.putLong(((t.cents != 0 ? 1L : 0L) << 48) + t.finishTime);
	    		if (t.cents != 0)
	    			buffer.putLong(t.cents);
	    		out.write (buffer.array());
	    	}
			out.close();
		} catch (Exception e) {}
	}
	
	/**
	 * Writes the pending state in the layout that load reads; with type 0 only the int is written,
	 * which clears the pending state on the next load.
	 */
	void savePending()
	{
		File file = new File(App.getContext().getFilesDir(), "pending");
		FileOutputStream out;
		try
		{
			if (!file.exists())
				file.createNewFile();
			out = new FileOutputStream (file);
			DataOutputStream dout = new DataOutputStream(out);
			dout.writeInt(pending_type);
			if (pending_type > 0)
			{
				dout.write(pending_transactionId);
				if (pending_type == 1 || pending_type == 3 ||
					pending_type == 6 || pending_type == 8)
				{
					dout.write(pending_targetCoin);
				}

				dout.writeLong(pending_noteId);
				
				dout.writeInt(pending_inCash == null ? 0 : pending_inCash.size());
				if (pending_inCash != null)
				{
					for (int i = 0; i < pending_inCash.size(); ++i)
					{
						dout.write(pending_inCash.get(i));
					}
				}

				dout.writeInt(pending_outCash == null ? 0 : pending_outCash.size());
				if (pending_outCash != null)
				{
					for (int i = 0; i < pending_outCash.size(); ++i)
					{
						dout.write(pending_outCash.get(i));
					}
				}
			}

			dout.close();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Settles against transact0 by sending the transaction id with the staged nextCoins, adding
	 * "&a=1" for autoverify. It returns 0 when finished with the server's timestamp, 1 when
	 * canceled after a 200 reply that is too short or does not decrypt, and 2 when there is no
	 * usable reply, so the pending state stays for a retry.
	 */
	int finishTransaction0 (byte[] trid, boolean autoverify)
	{
		long ts = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;

		Sodium sodium = new SodiumAndroid();
		byte[] wallet4txcheck = new byte[65];
		sodium.sodium_bin2hex(wallet4txcheck, 65, App.wallet.pubKey, 32);
		String url = "https://payserver.example/coinage/transact0.php?wallet=" + new String(wallet4txcheck, 0, 64);
		if (autoverify) {
			url += "&a=1";
		}
		byte[] content = dataPlusNextWallet4Coinage(trid);
		try
		{
			App.HttpsResponse retData = SendCoinageHttpsRequest(url, content);
			if (retData.statusCode == HttpsURLConnection.HTTP_OK)
			{
				if (retData.retData.length > 24 + 16)
				{
					byte[] nonce = Arrays.copyOf(retData.retData, 24);
					byte[] ciphercoin = Arrays.copyOfRange(retData.retData, 24, retData.retData.length);
					byte[] decrypted = new byte[ciphercoin.length - 16];

					if (sodium.crypto_box_open_easy(decrypted, ciphercoin, ciphercoin.length,
						nonce, App.coinagePubkey, App.wallet.privKey) == 0)
					{
						ByteBuffer buffer = ByteBuffer.allocate(8);
						buffer.order(ByteOrder.BIG_ENDIAN);
						buffer.put (decrypted, 0, 8);
						buffer.rewind();
						long ts2 = buffer.getLong();
						
						finishNextCoins(ts2, autoverify);
						return 0;
					}
				}
				cancelNextCoins(ts);
				return 1;
			} 
		} catch (Exception e) {
		}

		return 2;
	}
	
	/**
	 * Same three results as finishTransaction0, but the body is the transaction id and target coin
	 * followed by the current coins rather than nextCoins, and a finish never sets autoverify.
	 */
	int finishTransaction (byte[] trid, byte[] targetCoin)
	{
		long ts = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;

		Sodium sodium = new SodiumAndroid();
		byte[] wallet4txcheck = new byte[65];
		sodium.sodium_bin2hex(wallet4txcheck, 65, App.wallet.pubKey, 32);
		byte[] content = new byte[16 + COINSIZE];
		System.arraycopy(trid, 0, content, 0, 16);
		System.arraycopy(targetCoin, 0, content, 16, COINSIZE);
		content = dataPlusWallet4Coinage(content);
		try
		{
			App.HttpsResponse retData = SendCoinageHttpsRequest("https://payserver.example/coinage/transact.php?wallet=" + new String(wallet4txcheck, 0, 64), content);
			if (retData.statusCode == HttpsURLConnection.HTTP_OK)
			{
				if (retData.retData.length > 24 + 16)
				{
					byte[] nonce = Arrays.copyOf(retData.retData, 24);
					byte[] ciphercoin = Arrays.copyOfRange(retData.retData, 24, retData.retData.length);
					byte[] decrypted = new byte[ciphercoin.length - 16];

					if (sodium.crypto_box_open_easy(decrypted, ciphercoin, ciphercoin.length,
						nonce, App.coinagePubkey, App.wallet.privKey) == 0)
					{
						ByteBuffer buffer = ByteBuffer.allocate(8);
						buffer.order(ByteOrder.BIG_ENDIAN);
						buffer.put (decrypted, 0, 8);
						buffer.rewind();
						long ts2 = buffer.getLong();
						
						finishNextCoins(ts2, false);
						return 0;
					}
				}
				cancelNextCoins(ts);
				return 1;
			} 
		} catch (Exception e) {
		}

		return 2;
	}
	
	/**
	 * Records the pending transaction and stages its coins. The type decides which note id, cash
	 * lists and counterpart label are kept, and type 3 also adds a Bitcoin log entry.
	 */
	boolean transactionStarted(int pending_type_in, byte[] pending_transactionId_in, byte[] pending_targetCoin_in,
			ArrayList<byte[]> inCoins, List<byte[]> inCash, List<byte[]> outCash,
			DataAdapter.BotherMeNoteInfo finalAllData, String usage, int currency)
	{
		pending_type = pending_type_in;
		pending_transactionId = pending_transactionId_in;
		pending_targetCoin = pending_targetCoin_in;
		pending_noteId = 0;
		pending_inCash = null;
		pending_outCash = null;

		long ts = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;
		String userIdTrans;
		switch (pending_type)
		{
			case 1:
				pending_noteId = finalAllData.getId();
				userIdTrans = finalAllData.getMsgGroup();
				break;
			case 2: //payment via note
				pending_noteId = finalAllData.getId();
				userIdTrans = finalAllData.getMsgGroup();
				break;
			case 3: //outgoing Btc transfer
				userIdTrans = App.getContext().getString(R.string.bitcoinsSender);
				// The logged amount is the target coin's value divided by 10,000.
				addBtcTransaction(getCoinValue(pending_targetCoin) / 10000, userIdTrans, pending_transactionId, ts, usage);
				break;
			case 4: //incoming Btc transfer
				userIdTrans = App.getContext().getString(R.string.bitcoinsReceiver);
				break;
			case 5: //incoming cash transfer
				pending_inCash = inCash;
				userIdTrans = App.XMPPGlobals.getMyXmppUserid();
				break;
			case 6: //outgoing cash transfer
				pending_outCash = outCash;
				userIdTrans = App.XMPPGlobals.getMyXmppUserid();
				break;
			case 7: //1:1 cash exchange
				pending_inCash = inCash;
				pending_outCash = outCash;
				long receivedAmount = getCoinValue(pending_inCash.get(0));
				long sentAmount     = getCoinValue(pending_outCash.get(0));
				userIdTrans = App.XMPPGlobals.getMyXmppUserid();
				break;
			case 8:
				userIdTrans = App.XMPPGlobals.getMyXmppUserid(); 
				break;
			default:
				userIdTrans = "";
				break;
		}
		
		// The pending file is written before the coins are staged, so a restart between the two
		// steps still finds the pending transaction.
		savePending();

		return prepareNextCoins(inCoins, userIdTrans, pending_transactionId, ts, usage, currency);
	}
	
	/**
	 * Tries to settle the pending transaction under mTransactLock and returns true only when it
	 * finished now. A cancel clears the pending state and returns false. Result 2 keeps it for a
	 * later call. Type 2 only starts the polling thread and returns false at once.
	 */
	boolean tryFinishingTransaction(boolean showFinishedSuccessfully)
	{
		boolean finishedSuccessfully = false;
		synchronized (mTransactLock)
		{
			switch (pending_type)
			{
				case 1: {
					DataAdapter dataAdapter = new DataAdapter();
					dataAdapter.open(false);
					
					DataAdapter.BotherMeNoteInfo allData = dataAdapter.fetchBotherMeNote(pending_noteId);
					
					// Type 1 settles with the target coin; on success the note is marked "[done]"
					// and a rating request is sent, except for listed phone numbers.
					int txres = finishTransaction(pending_transactionId, pending_targetCoin);
					if (txres == 0)
					{
						if (allData != null)
						{
							allData.setText(allData.getText() + "[done]");
							dataAdapter.updateBotherMeNote(allData);
						}
						
						dataAdapter.close();

						//post a Rate me note
						if (allData != null)
						{
							try
							{
								Sodium sodium = new SodiumAndroid();
								byte[] status_bin = new byte[33];
								sodium.sodium_bin2hex(status_bin, 33, pending_transactionId, 16);
								String transactId = new String(status_bin, 0, 32);
									
								String recipientPhonenumber = XMPPTransfer.getStringFromContactDBbyUserid(allData.getMsgGroup(), 3);
								if (recipientPhonenumber.equals("5550000000001") || recipientPhonenumber.equals("5550000000002"))
								{
									//no rating message to these numbers
								} else {
									if (!showFinishedSuccessfully)
									{
										// Bit 4 of the state is set on the matching history entry,
										// and for a non-zero currency the voucherEnabled
										// preference is switched on.
										for (int i = 0; i < transactions.size(); ++i) {
											Transaction t = transactions.get(i);
											if (t.transactionId.equals(transactId))
											{
												t.state = t.state | 4;
												transactions.set(i, t);
												saveTransactions();
												
												if (t.currency > 0)
													PreferenceManager.getDefaultSharedPreferences(App.getContext())
														.edit().putBoolean("voucherEnabled", true).apply();
												break;
											}
										}
										
										String myPhonenumber = XMPPPhonenumber.ReadPhonenumber();
										if (myPhonenumber.equals("5550000000001") || myPhonenumber.equals("5550000000002"))
										{
											//no rating message from these numbers
										} else {
											String recipientPhonenumber2 = XMPPTransfer.getStringFromContactDBbyUserid(allData.getMsgGroup(), 6);
											{
												// The contact entry may hold several '#'-separated
												// numbers, and the first non-empty one is used.
												String[] arrPn = recipientPhonenumber2.split("#");
												if (arrPn.length > 0 && arrPn[0] != null && !arrPn[0].isEmpty())
													recipientPhonenumber2 = arrPn[0]; //use the first entry
											}
											String xmppAddress = recipientPhonenumber2 + "@chat.example";

											MessageBuilder mIQBuilder = StanzaBuilder.buildMessage().to(JidCreate.from(xmppAddress)).ofType(Message.Type.normal);

											String msgBody = "rateme" + transactId;
											msgBody += "<userid>" + App.XMPPGlobals.getMyXmppUserid() + "</userid>";
											String msgId;
											{
												String sourceText = Settings.Secure.getString(App.getContext().
														getContentResolver(), Settings.Secure.ANDROID_ID) + App.XMPPGlobals.getMyXmppUserid() +
														System.currentTimeMillis() + App.getRnd();
												msgId = FileTransferActivity.md5(sourceText.getBytes());
											}
											msgBody += "<msgid>" + msgId + "</msgid>";
											msgBody += "<time>" + (System.currentTimeMillis()/1000 +
														App.mDiffNosServerTimeVsLocalTime) + "</time>";
											
											mIQBuilder.setBody(msgBody);
											
											boolean sendLive = false;
											
											XMPPTransfer xmppTransfer = new XMPPTransfer(false);
											AbstractXMPPConnection mConnection = xmppTransfer.getXmppConnection("sendRateMe");
											// The message is sent at once when a connection is up,
											// and it is always queued too, with its last flag
											// telling whether it still has to be sent.
											if (mConnection != null && mConnection.isConnected())
											{
												mConnection.sendStanza(mIQBuilder.build());
												sendLive = true;
											}
											
											XMPPTransfer.XMPPMessageToSend msgToSend = new XMPPTransfer.XMPPMessageToSend(
												xmppAddress, recipientPhonenumber, msgId, msgBody, "",
												System.currentTimeMillis()/1000 + App.mDiffNosServerTimeVsLocalTime,
												1, 0, false, 0L, null,
												!sendLive);
											synchronized (App.XMPPGlobals.mXMPPMessagesToSendLock)
											{
												XMPPTransfer.XMPPDBAddMessageToSend(msgToSend);
											}
											
											Intent intent = new Intent(App.getContext(), RateActivity.class);
											intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
											App.getContext().startActivity(intent);
										}
									}
								}
								
							} catch (Exception ex) {
							}
						}
						
						pending_type = 0;
						savePending();
	
						try
						{
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
						finishedSuccessfully = true;
						break;
					} else if (txres == 1)
					{
						if (allData != null)
						{
							String text = allData.getText();
							text = text.replace(";b=1","");
							text = text + "[canceled]";
							allData.setText(text);
							dataAdapter.updateBotherMeNote(allData);
						}
						pending_type = 0;
						savePending();
					}
					
					dataAdapter.close();
	
					break;
				}
				case 2:
				{
					checkPendingTransaction(pending_noteId);
					break;
				}
				case 3:
				case 6:
				case 8:
				{
					int txres = finishTransaction(pending_transactionId, pending_targetCoin);
					if (txres == 0)
					{
						pending_type = 0;
						savePending();
	
						try
						{
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
						finishedSuccessfully = true;
					} else if (txres == 1) {
						pending_type = 0;
						savePending();
					}
					break;
				}
				case 4:
				case 5:
				case 7:
				{
					// Types 4, 5 and 7 settle by transaction id alone, with autoverify only for
					// type 4; on success the incoming cash records are appended and saved.
					int txres = finishTransaction0(pending_transactionId, pending_type == 4);
					if (txres == 0)
					{
						if (pending_inCash != null)
						{
							if (cashCoins == null)
								cashCoins = new ArrayList<byte[]>();
							for (int i = 0; i < pending_inCash.size(); ++i)
							{
								cashCoins.add(pending_inCash.get(i));
							}
							save();
						}
						
						pending_type = 0;
						savePending();
	
						try
						{
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
						finishedSuccessfully = true;
					} else if (txres == 1) {
						pending_type = 0;
						savePending();
					}
					break;
				}
			}
		}
		
		return finishedSuccessfully;
	}
	
	/**
	 * Encrypts all active coins with crypto_box to the coinage server's key and returns nonce (24
	 * bytes) then MAC and ciphertext; 2 coins give 24 + 16 + 224 = 264 bytes, and a failure gives
	 * an empty array.
	 */
	public byte[] wallet4Coinage()
	{
		Sodium sodium = new SodiumAndroid();
		byte[] nonce = new byte[24];
		sodium.randombytes_buf(nonce, 24);
		byte[] rawcoins = new byte[coins.size() * COINSIZE];
		for (int j = 0; j < coins.size(); ++j)
		{
			System.arraycopy(coins.get(j), 0, rawcoins, j * COINSIZE, COINSIZE);
		}
		byte[] ciphercoins = new byte[16 + rawcoins.length];
		if (sodium.crypto_box_easy(ciphercoins, rawcoins, rawcoins.length, nonce, App.coinagePubkey, privKey) == 0)
		{
			byte[] encrypted = new byte[24 + ciphercoins.length];
			System.arraycopy(nonce, 0, encrypted, 0, 24);
			System.arraycopy(ciphercoins, 0, encrypted, 24, ciphercoins.length);
			return encrypted;
		}
		return new byte[0];
	}

	/**
	 * Same as wallet4Coinage with the data placed before the coins: an 8-byte amount and 3 coins
	 * give 344 plaintext bytes and 384 bytes in total.
	 */
	public byte[] dataPlusWallet4Coinage (byte[] dataToSend)
	{
		Sodium sodium = new SodiumAndroid();
		byte[] nonce = new byte[24];
		sodium.randombytes_buf(nonce, 24);
		byte[] rawcoins = new byte[dataToSend.length + coins.size() * COINSIZE];
		System.arraycopy(dataToSend, 0, rawcoins, 0, dataToSend.length);
		for (int j = 0; j < coins.size(); ++j)
		{
			System.arraycopy(coins.get(j), 0, rawcoins, dataToSend.length + j * COINSIZE, COINSIZE);
		}
		byte[] ciphercoins = new byte[16 + rawcoins.length];
		if (sodium.crypto_box_easy(ciphercoins, rawcoins, rawcoins.length, nonce, App.coinagePubkey, privKey) == 0)
		{
			byte[] encrypted = new byte[24 + ciphercoins.length];
			System.arraycopy(nonce, 0, encrypted, 0, 24);
			System.arraycopy(ciphercoins, 0, encrypted, 24, ciphercoins.length);
			return encrypted;
		}
		return new byte[0];
	}

	/**
	 * Same layout as dataPlusWallet4Coinage, but with the staged nextCoins instead of the active
	 * coins.
	 */
	public byte[] dataPlusNextWallet4Coinage (byte[] dataToSend)
	{
		Sodium sodium = new SodiumAndroid();
		byte[] nonce = new byte[24];
		sodium.randombytes_buf(nonce, 24);
		byte[] rawcoins = new byte[dataToSend.length + nextCoins.size() * COINSIZE];
		System.arraycopy(dataToSend, 0, rawcoins, 0, dataToSend.length);
		for (int j = 0; j < nextCoins.size(); ++j)
		{
			System.arraycopy(nextCoins.get(j), 0, rawcoins, dataToSend.length + j * COINSIZE, COINSIZE);
		}
		byte[] ciphercoins = new byte[16 + rawcoins.length];
		if (sodium.crypto_box_easy(ciphercoins, rawcoins, rawcoins.length, nonce, App.coinagePubkey, privKey) == 0)
		{
			byte[] encrypted = new byte[24 + ciphercoins.length];
			System.arraycopy(nonce, 0, encrypted, 0, 24);
			System.arraycopy(ciphercoins, 0, encrypted, 24, ciphercoins.length);
			return encrypted;
		}
		return new byte[0];
	}

	/**
	 * Clears the public key, coins, history and pending type, and deletes their files and the
	 * wallet backup; cashCoins and the cash file are not touched.
	 */
	public void terminate()
	{
		pubKey = null;
		
		coins = new ArrayList<byte[]>();
		transactions.clear();
		btcTransactions.clear();
		pending_type = 0;
		
		File file = new File (App.getContext().getFilesDir(), "wallet");
		file.delete();
		Backup backup = new Backup();
		backup.remove(file.getAbsolutePath());
		file = new File (App.getContext().getFilesDir(), "nextCoins");
		file.delete();
		file = new File (App.getContext().getFilesDir(), "transactions");
		file.delete();
		file = new File (App.getContext().getFilesDir(), "btctransactions");
		file.delete();
		file = new File (App.getContext().getFilesDir(), "pending");
		file.delete();
	}

	public static boolean isBase58Address (String address)
	{
		if (address.length() < 33 || address.length() > 35) return false;
		for (int i = 0; i < address.length(); ++i)
		{
			char theChar = address.charAt(i);
			String validChars = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
			if (validChars.indexOf(theChar) < 0) return false;
		}
		return true;
	}

	/**
	 * Checks the length range, a "bc1" prefix in any case, and a length whose remainder modulo 8
	 * is not 0, 3 or 5; a length of 42 passes and 40 fails.
	 */
	public static boolean isBech32Address (String address)
	{
		boolean validCharsLower = true, validCharsUpper = true;

		if (address.length() < 14 || address.length() > 74) return false;
		if (!address.toLowerCase().startsWith("bc1")) return false;
		if (address.length() % 8 == 0 || address.length() % 8 == 3 || address.length() % 8 == 5)
			return false;

		// Characters after the prefix must all come from the bech32 set in one case only; one
		// mixed-case character clears both flags.
		for (int i = 3; i < address.length(); ++i)
		{
			char theChar = address.charAt(i);
			String validChars = "qpzry9x8gf2tvdw0s3jn54khce6mua7l";
			if (validChars.indexOf(theChar) < 0) validCharsLower = false;
			validChars = "QPZRY9X8GF2TVDW0S3JN54KHCE6MUA7L";
			if (validChars.indexOf(theChar) < 0) validCharsUpper = false;
		}
		return validCharsLower | validCharsUpper;
	}


	/**
	 * Throttles silentCashcoinVerify to one start per 20 seconds of server-adjusted time, and
	 * silentCashcoinVerify itself skips a start while a pass is still running.
	 */
	public void clearance()
	{
		long ts = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;
		if (ts - lastClearance > 20)
		{
			//verify cash coins at most every 20 seconds
			lastClearance = ts;
			silentCashcoinVerify();
		}
	}

}
