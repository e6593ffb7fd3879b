/*
 * Static helpers shared by the tool. They turn a stack trace into a string, format dates in a
 * named time zone, append timestamped lines to a log file, move files, hex-encode bytes, and
 * collect recipient addresses from an ini file. putLog relies on getDateformat for its timestamp.
 */
package jp.co.zaltaza.workflow.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class XUtilFile {

	/**
	 * スタックトレースを文字列で取得する。
	 */
	public static String getStackTrace(Throwable th) {

		// The trace is printed into an in-memory writer and prefixed with a marker line, so it
		// reads as one block in the log.
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		th.printStackTrace(printWriter);
		StringBuilder sb = new StringBuilder();
		sb.append("=================>" + System.getProperty("line.separator"));
		sb.append(stringWriter.toString());
		return sb.toString();

	}

	private static void sample() throws IOException {

		System.out.println("Hello world!");
		
		// ディレクトリの一覧を取得するサンプル
		String AppRootDir = "C:\\Python25"; // 一覧を取得するディレクトリ
		File targetDir = new File(AppRootDir);
		if(targetDir.exists() == true && targetDir.isDirectory() == true){
			File[] fileList = targetDir.listFiles();
			for(int i = 0; i < fileList.length; i++){
				System.out.print(fileList[i].getName());
				if(fileList[i].isFile() == true) System.out.println("[FILE]");
				if(fileList[i].isDirectory() == true) System.out.println("[DIR]");
				System.out.println(fileList[i].getAbsolutePath());
			}
		}
		
		// ファイルに書き込むサンプル
		Writer writer = new FileWriter(new File("c:\\sample.txt"));
		writer.write("abcdefg");
		writer.flush();
		writer.close();

		// ファイルを読み出すサンプル
		Reader reader = new FileReader(new File("c:\\sample.txt"));
		int c;
		while((c = reader.read()) != -1){
		    System.out.print((char)c);
		}
		reader.close();
		
	}

	/**
	 * Keeps the file name and returns the rename result. It does not create destDir, so a missing
	 * directory gives false.
	 */
	public static boolean moveFile( String orgFilePath, String destDir ){

		File file = new File( orgFilePath );
		File dir = new File( destDir );
		return file.renameTo(new File( dir, file.getName()));

	}

	/**
	 * Opens the file in append mode, writes one MS932 line prefixed with a millisecond timestamp
	 * in Asia/Tokyo, and closes it on every call. Errors are printed rather than thrown, so a
	 * logging failure never stops the caller.
	 */
	public static void putLog(String logfile,String log) {

		String dateStr = XUtilFile.getDateformat(new Date(),"yyyy/MM/dd HH:mm:ss.SSS","Asia/Tokyo");
				
		File outputFile = new File(logfile);
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(outputFile,true);
			OutputStreamWriter osw = new OutputStreamWriter(fos, "MS932");
			PrintWriter pw= new PrintWriter(osw);
			pw.println("[" + dateStr + "] " + log);
			pw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 日付からフォーマットに従い文字列を取得する。
	 * @param date 日付
	 * @param dateformat フォーマット
	 * @param timeZone タイムゾーン
	 * @return 文字列
	 */
	public static String getDateformat(Date date, String dateformat, String timeZone) {
		
		// A null date gives "". An empty zone name leaves the formatter on the JVM default time
		// zone.
		if (date == null) {
			return "";
		}
		
		DateFormat dfm = new SimpleDateFormat(dateformat);
		if (!timeZone.equals("")) {
			TimeZone tz = TimeZone.getTimeZone(timeZone);
			dfm.setTimeZone(tz);
		}
		return dfm.format(date);

	}

	/**
	 * Each byte becomes two lowercase hex digits. For example, -1 becomes 255 and then "ff", and
	 * 10 is padded to "0a".
	 */
	public static String getHexString(byte[] digest) {
		// バイト配列を文字列に変換
		StringBuffer digestStr = new StringBuffer("");
		for (int i = 0; i < digest.length; i++) {
			int d = digest[i];
			
			if (d < 0) {
				d += 256;
			}
			
			if (d < 16) {
				digestStr.append("0");
			}
			
			digestStr.append(Integer.toString(d, 16));
		}
		return digestStr.toString();
	}
	
	
	/**
	 * iniファイル中の送信先メールアドレス(toMailAddress=)を配列に変換する。
	 * @param iniFile iniファイルのパス
	 * @return メールアドレスの配列、読み込み失敗時はnull
	 */
	public static String[] getToMailAddress(String iniFile) {

		String s;
		String[] mailAddress;
		ArrayList<String> mail = new ArrayList<String>();
		
		try {
		    FileReader f = new FileReader(iniFile);
		    BufferedReader b = new BufferedReader(f);
		        
		    while((s = b.readLine()) != null) {
		    	if (s.startsWith("toMailAddress=") == true) {
		    		s = s.replaceAll("toMailAddress=", "").trim();
		    		mail.add(s);
		    	}
		    }
		    b.close();
		    
		}catch(Exception e) {
		    System.out.println("ファイル読み込み失敗");
		    return null;
		}
		
		mailAddress = mail.toArray(new String[0]); 
		
		return mailAddress;
		
	}
	


}
