/*
 * Sends WiFi credentials to a charging stand over a plain TCP socket. The stand's one-line reply
 * is reported through ConfigResultCallback on the calling thread.
 */
package com.obvifen.sdk.wifi;

import com.obvifen.service.ws.BasicService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;

/**
 * 通过充电座的热点（旧版充电座）配置它要连接的 WiFi。阻塞调用，须在后台线程执行。
 * <p>
 * 协议：TCP 连接后发一行 {@code SSID:<ssid>,KEY:<pwd>,DOMAIN:<BASEURL_Stream1>,PORT:80\n}
 * （与蓝牙配置的文本相同），读回一行，以 "OK" 开头为成功，其他内容或异常为失败。
 */
public class WifiConfigClient {
    private static final int TIMEOUT_MS = 10000;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public interface ConfigResultCallback {
        void onSuccess(String msg);

        void onFailure(Throwable t);
    }

    public void configure(String host, int port, String ssid, String pwd, ConfigResultCallback cb) {
        String line;
        // try-with-resources closes the socket before either callback runs.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            // The read timeout matches the 10 s connect timeout. A timeout surfaces as an
            // IOException and goes to onFailure.
            socket.setSoTimeout(TIMEOUT_MS);
            String text = "SSID:" + ssid + ",KEY:" + pwd + ",DOMAIN:" + BasicService.BASEURL_Stream1 + ",PORT:80\n";
            OutputStream out = socket.getOutputStream();
            out.write(text.getBytes(UTF8));
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF8));
            // Only the first reply line is read. null means the stand closed without answering,
            // which is reported as a failure.
            line = in.readLine();
        } catch (IOException e) {
            cb.onFailure(e);
            return;
        }
        if (line != null && line.startsWith("OK")) {
            cb.onSuccess(line);
        } else {
            cb.onFailure(new IOException("charging stand answered: " + line));
        }
    }
}
