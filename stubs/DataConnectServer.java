// スタブ：クラウドワークフローサーバーのデータ連携サービス(/api/dataconnectsrv)の代わりに
// このマシンで動かす簡易サーバー。本物のサーバーではない。JDKのみで起動する。
//   java stubs/DataConnectServer.java PORT DATADIR USER ACCESSKEY
// DATADIR/FORMAT 直下の各ファイルが1回分のデータ。名前の古い順に、起動中1回ずつ返す。
// 返却値：データ本体 + 0x08 + フッタ(コード,yyyy/MM/dd HH:mm:ss,件数,メッセージ)をMS932で。
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DataConnectServer {

	static File dataDir;
	static String user;
	static String accessKey;
	// 送信済みのファイル
	static Set<File> sent = new HashSet<File>();

	public static void main(String[] args) throws IOException {

		dataDir = new File(args[1]);
		user = args[2];
		accessKey = args[3];
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/api/dataconnectsrv", DataConnectServer::answer);
		server.start();
		System.out.println("DataConnectServer: http://localhost:" + args[0] + "/api/dataconnectsrv");

	}

	static void answer(HttpExchange exchange) throws IOException {

		Map<String, String> query = new HashMap<String, String>();
		for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		File formatDir = new File(dataDir, String.valueOf(query.get("fm")));

		byte[] body = new byte[0];
		String footer;
		if (user.equals(query.get("cp")) == false || accessKey.equals(query.get("ak")) == false) {
			footer = footer("E001", new Date(), 0, "認証エラー");
		} else if (formatDir.isDirectory() == false) {
			footer = footer("E002", new Date(), 0, "フォーマットなし");
		} else {
			File[] files = formatDir.listFiles(f -> f.isFile() == true && sent.contains(f) == false);
			Arrays.sort(files);
			if (files.length == 0) {
				footer = footer("I001", new Date(), 0, "データなし");
			} else {
				body = Files.readAllBytes(files[0].toPath());
				sent.add(files[0]);
				int count = 0;
				for (int i = 0; i < body.length; i++) {
					if (body[i] == '\n' || i == body.length - 1) { count++; }
				}
				footer = files.length > 1
					? footer("I002", new Date(files[0].lastModified()), count, "続きあり")
					: footer("I001", new Date(files[0].lastModified()), count, "正常終了");
			}
		}

		byte[] foot = footer.getBytes("MS932");
		exchange.sendResponseHeaders(200, body.length + 1 + foot.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.write('\b');
		out.write(foot);
		out.close();

	}

	static String footer(String code, Date date, int count, String message) {

		SimpleDateFormat dfm = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		dfm.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
		return code + "," + dfm.format(date) + "," + count + "," + message;

	}

}
