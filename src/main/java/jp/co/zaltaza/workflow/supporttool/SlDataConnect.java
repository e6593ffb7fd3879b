/*
 * Downloads data for each format listed in sldc.ini (in the working directory) from an HTTP
 * service and saves it as CSV files in a destination directory. Each response is split at the
 * first backspace byte into a body, written to a temporary file, and a footer holding a return
 * code, a date, a count and a message, separated by commas. A body with a positive count is
 * renamed to a dated CSV. Code I002 repeats the request for the same format; I001 or any other
 * code moves on to the next format. Progress and errors go to a monthly log through
 * XUtilFile.putLog. The class also holds a mail sender and the ini reader used by main.
 */
package jp.co.zaltaza.workflow.supporttool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Date;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import jp.co.zaltaza.workflow.util.XUtilFile;

public class SlDataConnect {
	static int FOOT_RTNCD = 0;
	static int FOOT_STRDATE = 1;
	static int FOOT_COUNT = 2;
	static int FOOT_MSG = 3;
	static String FLD_DELIM = ",";
	
	// 戻りコード I001:正常終了、I002:呼び直し、以外：異常
	static String RTNCD_I001 = "I001";
	static String RTNCD_I002 = "I002";
	
	static String INI_FILE = "sldc.ini";

	
	public static void main(String[] args) throws IOException {
		
		Date strDate = new Date();
		String cloudHost = "";
		String iniHost = "";
		String iniUser = "";
		String iniAccessKey = "";
		String iniFormat = "";
		String iniDest = "";
		int seq = 0;
		
		// 受信データ中の本体とフッターの区切り記号
		byte[] delim_byte = "\b".getBytes("MS932"); 
		
		// iniファイル読み込み
		String curDir = System.getProperty("user.dir");
		// Overwrites the static with the absolute path, so every later getIniValue call reads the
		// same file.
		INI_FILE = curDir + File.separator + INI_FILE;
		iniHost = SlDataConnect.getIniValue(INI_FILE,"host");
		iniUser = SlDataConnect.getIniValue(INI_FILE,"user");
		iniAccessKey = SlDataConnect.getIniValue(INI_FILE,"accesskey");
		iniFormat = SlDataConnect.getIniValue(INI_FILE,"format");
		iniDest = SlDataConnect.getIniValue(INI_FILE,"dest");
		// The format value is a comma list, and each entry drives one pass of the outer loop
		// below.
		String[] sourceStrArray = iniFormat.split(",");
		if (iniDest.equals("") == true) { iniDest += curDir + File.separator; }
		// Makes sure the path ends with the file separator so file names can be appended directly.
		if (iniDest.lastIndexOf(File.separator) != iniDest.length() - 1) { iniDest += File.separator; }
		
		// ログファイル：出力先ディレクトリのsldcyyyyMM.log
		String logFile = iniDest + "sldc" + XUtilFile.getDateformat(strDate,"yyyyMM","Asia/Tokyo") + ".log";

		XUtilFile.putLog(logFile,"------------------------------------------------------");
		XUtilFile.putLog(logFile,"<start>");
		XUtilFile.putLog(logFile,"host=" + iniHost);
		XUtilFile.putLog(logFile,"user=" + iniUser);
		for (int i = 0 ; i < sourceStrArray.length ; i++) { XUtilFile.putLog(logFile,"format=" + sourceStrArray[i]); }
		XUtilFile.putLog(logFile,"dest=" + iniDest);

		// ワークフロー接続
		cloudHost = iniHost;
		if (cloudHost.equals("") == true) 	{
		}
		
		for (int i = 0 ; i < sourceStrArray.length ; i++) {

			// seq counts the rounds for one format and is logged, so an error entry shows which
			// round failed.
			seq = 0;
			try {

				while(true) {

					seq += 1;
					XUtilFile.putLog(logFile,sourceStrArray[i] + "-connect-" + seq);

					URI uri = new URI(cloudHost + "/api/dataconnectsrv?cp=" + iniUser + "&fm=" + sourceStrArray[i] + "&ak=" + iniAccessKey);

					HttpURLConnection connection = (HttpURLConnection)uri.toURL().openConnection();
			
					boolean isData = true;
					// One temporary file per format is reused, so each round overwrites the
					// previous body unless it was renamed.
					String tempFile = iniDest + sourceStrArray[i] + "_temp.tmp";
					BufferedOutputStream dest = new BufferedOutputStream(new FileOutputStream(tempFile));
					StringBuffer sbf= new StringBuffer();
					BufferedInputStream src = new BufferedInputStream(connection.getInputStream());
					
					int bf;
					// Every backspace byte is dropped. After the first one, all remaining bytes go
					// to the footer, even if they look like body data.
					while((bf = src.read()) >= 0 ) {
						
						if (bf == delim_byte[0]) {
							// 区切り文字を検知したら、以降はフッタ情報としてバッファに格納
							isData = false;
						} else {
							if (isData) {
								// 本体はファイルに書き込み
								dest.write(bf);
							} else {
								// フッタ情報はバッファに格納
								sbf.append((char)bf);
							}
						}

					}
		
					src.close();
					dest.flush();
					dest.close();
					connection.disconnect();
					
					// フッタ情報はバイナリーでバッファに格納されているので、文字コードを復元
					String sbf2 = new String(sbf.toString().getBytes("iso-8859-1"),"MS932");
					String[] footStr = sbf2.split(FLD_DELIM);
					
					// A footer with fewer than four fields throws here. The outer catch logs it
					// and the loop moves on to the next format.
					XUtilFile.putLog(logFile,"...server-return-code=" + footStr[FOOT_RTNCD]);
					XUtilFile.putLog(logFile,"...server-return-date=" + footStr[FOOT_STRDATE]);
					XUtilFile.putLog(logFile,"...server-return-count=" + footStr[FOOT_COUNT]);
					XUtilFile.putLog(logFile,"...server-return-message=" + footStr[FOOT_MSG]);
					
					int count = 0;
					// A count that cannot be parsed stays 0, so the temporary file is left in
					// place and not renamed.
					try	{ count = Integer.valueOf(footStr[FOOT_COUNT]).intValue(); } catch (Exception ex) { }
					if (count > 0) {
						// ダウンロードデータ件数が1件以上の場合、temp名から返却値の日時を付けた名前に変更
						String strDate1 = footStr[FOOT_STRDATE].replaceAll("/| |:","");
						String downloadFile = iniDest + sourceStrArray[i] + "_" + strDate1 + ".csv";
						
						File tempFile1 = new File(tempFile);
						File downloadFile1 = new File(downloadFile);
						// 同じ日時のcsvが既にある場合は、上書きせずに連番(_2, _3...)を付ける
						for (int n = 2; downloadFile1.exists() == true; n++) { downloadFile1 = new File(iniDest + sourceStrArray[i] + "_" + strDate1 + "_" + n + ".csv"); }
						if (tempFile1.renameTo(downloadFile1) == false) { throw new IOException("rename failed: " + tempFile + " -> " + downloadFile1); }
					}
					
					if (footStr[FOOT_RTNCD].equals(RTNCD_I001) == true) {
						// 戻りコードがI001の場合、正常終了
						XUtilFile.putLog(logFile,"...end (I001)");
						break;
					} else if (footStr[FOOT_RTNCD].equals(RTNCD_I002) == true) {
						// 戻りコードがI002の場合、同一処理を繰り返し
						XUtilFile.putLog(logFile,"...continue(I002)");
					} else {
						// それ以外のコードの場合、異常終了
						XUtilFile.putLog(logFile,"...error(" + footStr[FOOT_RTNCD] + ")");
						break;
					}
				}
				
			} catch(Exception ex){

				// Any failure, whether in the connection, the file I/O, the footer or the rename,
				// ends only the current format. The next format is still processed.
				XUtilFile.putLog(logFile,seq + ">*** error ***");
				XUtilFile.putLog(logFile,XUtilFile.getStackTrace(ex));

			}			
			
		}

		XUtilFile.putLog(logFile,"<end>");

	}
	
	/**
	 * SMTP settings shared by every send call. They use STARTTLS on port 587 with authentication.
	 */
	private static final Properties PROP = new Properties();
	static {
		    PROP.put("mail.smtp.host", "smtp.gmail.com");
		    PROP.put("mail.smtp.port", "587");
		    PROP.put("mail.smtp.auth", "true");
		    PROP.put("mail.smtp.starttls.enable", "true");
	}
	/**
	 * Builds a plain-text message from the sender, subject and recipients, then logs in with user
	 * and password and sends it. The body is declared as iso-2022-jp with 7bit transfer encoding.
	 * The transport is closed in the finally block even when sending throws.
	 */
	public static void send(String user,
	                        String password,
	                        String[] to,
	                        String subject,
	                        String body) 
		throws MessagingException {

		Transport transport = null;

		try {
			    Session sess = Session.getInstance(PROP);
			    
			    MimeMessage mm = new MimeMessage(sess);
			    mm.setFrom(new InternetAddress(user));
			    mm.setSubject(subject);

			    Address[] toAddress = new InternetAddress[to.length];
			    
			    for( int i = 0; i < to.length; i++ ) {
			        toAddress[i] = new InternetAddress(to[i]);
			    }
			    mm.setRecipients(Message.RecipientType.TO, toAddress);
			    mm.setContent(body, "text/plain; charset=iso-2022-jp");
			    mm.setHeader("Content-Transfer-Encoding", "7bit");
			    
			    transport = sess.getTransport("smtp");
			    transport.connect(user, password);
			    transport.sendMessage(mm, mm.getAllRecipients());

		} finally {

			if (transport != null) {
			    transport.close();
			}

		}

	}
	
	/**
	 * Returns the value of the last line that starts with "key=" once all spaces are removed. For
	 * example, "host = a b" yields "ab". It returns "" when the key is absent or the file cannot
	 * be read.
	 */
	public static String getIniValue(String iniFile,String keyStr) {

		String rtnValue = "";
		
		try {
		        FileReader f = new FileReader(iniFile);
		        BufferedReader b = new BufferedReader(f);
		        String s;

		        while((s = b.readLine()) != null) {
		        	String str2 = s.replaceAll(" ","");
		        	if (str2.startsWith(keyStr + "=") == true) {
	        			// The key is used as a regular expression, and every occurrence of "key="
	        			// in the line is removed, not only the leading one.
	        			rtnValue = str2.replaceAll(keyStr + "=", "").trim();
		        	}
		        }
		        b.close();

		    }catch(Exception e) {
		        System.out.println("ファイル読み込み失敗");
		        return ("");
		    }
		
		return rtnValue;
		
	}

}
