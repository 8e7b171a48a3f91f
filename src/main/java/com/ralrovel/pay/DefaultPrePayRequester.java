/*
 * Posts the pre-pay params as UTF-8 to the given URL and returns the response body decoded as
 * UTF-8. On failure it reports a PayError to the listener and returns null: NETWORK_FAIL for a
 * status outside 200–299, and NETWORK_IO for any IOException, such as a refused connection. The
 * connection is disconnected on every path.
 */
package com.ralrovel.pay;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 默认的预支付请求器：以 POST 方式提交预支付参数，返回服务器的应答
 */
class DefaultPrePayRequester implements PrePayRequester {

	@Override
	public String requestPayParams(String PrePayUrl, String params, String[] RequestHeader,
								   OnFailListener errorListener) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(PrePayUrl).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			//请求头 [形式：header1, value1, header2, value2 ......]
			if (RequestHeader != null) {
				// Headers come as flat name/value pairs, and the i + 1 bound drops a trailing name
				// that has no value. For example, a length-3 array sets only the pair at 0 and 1.
				for (int i = 0; i + 1 < RequestHeader.length; i += 2) {
					connection.setRequestProperty(RequestHeader[i], RequestHeader[i + 1]);
				}
			}
			OutputStream out = connection.getOutputStream();
			if (params != null) {
				out.write(params.getBytes("UTF-8"));
			}
			out.close();

			// The status is read after the body is written, so a server that answers 401 to a
			// wrong Authorization header ends the call here.
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300) {
				errorListener.onFailure(new PayError(PayError.NETWORK_FAIL));
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) != -1; ) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (IOException e) {
			errorListener.onFailure(new PayError(PayError.NETWORK_IO));
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
