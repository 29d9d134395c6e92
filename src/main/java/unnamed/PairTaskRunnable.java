package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.webkit.WebView;

import androidx.work.WorkInfo;
import androidx.work.impl.ExecutionListener;
import androidx.work.impl.StartStopToken;
import androidx.work.impl.model.WorkGenerationalId;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import com.qualavia.capture.CaptureService;
import com.qualavia.capture.FlowPacket;
import com.qualavia.gachaanalyzer.AccountWebActivity;
import com.qualavia.gachaanalyzer.RustWebViewClient;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs one of several small jobs, chosen by kind. target and payload are cast to the types that
 * case expects.
 */
public final class PairTaskRunnable implements Runnable {
	@Override
	public final void run() {
		switch (this.kind) {
			case 0: {
				final AccountClient client = (AccountClient) this.target;
				final Uri uri = (Uri) this.payload;
				final Intent intent = new Intent(client.activity, AccountWebActivity.class);
				intent.putExtra("url", uri.toString());
				client.activity.startActivity(intent);
				return;
			}
			case 1:
			{
				final TaskQueue queue = (TaskQueue) this.target;
				final Runnable task = (Runnable) this.payload;
				try {
					// runNext is in finally, so the queue moves on even when the task throws.
					task.run();
				} finally {
					queue.runNext();
				}
			}
			return;
			case 2:
				ActivityBackSupport.addObserverForBackInvoker((HostActivity) this.target, (BackDispatcher) this.payload);
				return;
			case 3: {
				final List<MatchListener> listeners = (List<MatchListener>) this.target;
				final ValueChange change = (ValueChange) this.payload;
				for (final MatchListener listener : listeners) {
					final ValueMatcher matcher = listener.matcher;
					final MatchState state = matcher.matches(change.value) ? new MatchFound(matcher.matchId()) : NoMatch.INSTANCE;
					final ObservableValue results = listener.results;
					results.set(state);
				}
				return;
			}
			case 4: {
				final LinkApiClient client = (LinkApiClient) this.target;
				final Invoke invoke = (Invoke) this.payload;
				try {
					String value = "";
					// busy is set only while a read is in progress, so a read that overlaps another one
					// resolves with an empty value.
					if (!client.busy) {
						client.busy = true;
						try {
							final ClipData primaryClip = ((ClipboardManager) client.activity.getSystemService("clipboard")).getPrimaryClip();
							if (primaryClip != null && primaryClip.getItemCount() > 0) {
								final CharSequence text = primaryClip.getItemAt(0).getText();
								String clipText;
								if (text != null && (clipText = text.toString()) != null) {
									// Clipboard text is cut to at most 2000 characters, and a missing
									// text item becomes "".
									clipText = TextUtil.truncate(2000, clipText);
								} else {
									clipText = null;
								}
								if (clipText == null) {
									clipText = value;
								}
								value = clipText;
							}
						} finally {
							client.busy = false;
						}
					}
					invoke.resolve(new JSObject().put("value", value));
				} catch (final Exception ex) {
					// Any failure still resolves the invoke with "", so the caller always gets an
					// answer.
					invoke.resolve(new JSObject().put("value", ""));
				}
			}
			return;
			case 5: {
				final VpnRelayServer server = (VpnRelayServer) this.target;
				final Socket socket = (Socket) this.payload;
				try {
					// 10-second read timeout, so a stalled client cannot hold this thread forever.
					socket.setSoTimeout(10000);
					socket.setTcpNoDelay(true);
					final InputStream inputStream = socket.getInputStream();
					final DataInputStream dataInputStream = new DataInputStream(inputStream);
					final OutputStream outputStream = socket.getOutputStream();
					// SOCKS5 greeting: version 5, then the method count and method bytes.
					if (dataInputStream.readUnsignedByte() != 5) {
						throw new IOException("SOCKS version");
					}
					final int methodCount = dataInputStream.readUnsignedByte();
					int passwordAuth = 0;
					for (int i = 0; i < methodCount; ++i) {
						// Method 2 is username/password. It counts if the client offers it at any
						// position.
						passwordAuth |= ((dataInputStream.readUnsignedByte() == 2) ? 1 : 0);
					}
					// Replies 2 to select username/password, or 255 when no method is acceptable.
					outputStream.write(new byte[] { 5, (byte) ((passwordAuth != 0) ? 2 : 255) });
					outputStream.flush();
					// Auth sub-negotiation version must be 1. Any other case falls through to
					// finally and the socket is closed.
					if (passwordAuth != 0 && dataInputStream.readUnsignedByte() == 1) {
						final byte[] username = new byte[dataInputStream.readUnsignedByte()];
						dataInputStream.readFully(username);
						final byte[] password = new byte[dataInputStream.readUnsignedByte()];
						dataInputStream.readFully(password);
						final String sessionId = server.sessionId;
						final Charset ascii = StandardCharsets.US_ASCII;
						// isEqual takes the same time wherever the bytes differ. The
						// non-short-circuit & makes both comparisons always run.
						final boolean authorized = MessageDigest.isEqual(username, sessionId.getBytes(ascii)) & MessageDigest.isEqual(password, server.authToken.getBytes(ascii));
						outputStream.write(new byte[] { 1, (byte) (authorized ? 0 : 1) });
						outputStream.flush();
						if (!authorized) {
							server.stats.incrementCounter("proxy_auth_rejected");
						} else {
							if (dataInputStream.readUnsignedByte() != 5) {
								throw new IOException("SOCKS request");
							}
							final int command = dataInputStream.readUnsignedByte();
							if (dataInputStream.readUnsignedByte() != 0) {
								throw new IOException("SOCKS reserved byte");
							}
							final InetSocketAddress address = VpnRelayServer.readAddress(dataInputStream);
							// Command 1 is CONNECT, 3 is UDP ASSOCIATE. Reply code 7 means the
							// command is not supported.
							if (command == 1) {
								server.relayTcp(socket, dataInputStream, outputStream, address);
							} else if (command == 3) {
								server.relayUdp(socket, dataInputStream, outputStream);
							} else {
								VpnRelayServer.sendReply(outputStream, 7, 0);
							}
						}
					}
				} catch (final Exception e) {
					// Errors raised while the server is shutting down are not recorded.
					if (!server.closed) {
						server.stats.recordException("proxy_session", e);
					}
				} finally {
					// Runs on every path, so each accepted session closes its socket and
					// decrements flowCount exactly once.
					server.closeQuietly(socket);
					server.flowCount.decrementAndGet();
				}
				return;
			}
			case 6: {
				final VpnRelayServer server = (VpnRelayServer) this.target;
				final UdpFlow udpFlow = (UdpFlow) this.payload;
				// 65535 bytes holds the largest UDP payload, and the buffer is reused for every
				// packet.
				final byte[] buffer = new byte[65535];
				try {
					while (!server.closed) {
						final DatagramPacket datagramPacket = new DatagramPacket(buffer, 65535);
						udpFlow.upstream.receive(datagramPacket);
						// Copied to the received length, so later receives into buffer cannot
						// change data that is already queued.
						final byte[] data = Arrays.copyOf(buffer, datagramPacket.getLength());
						server.stats.incrementCounter("server_received_packets");
						server.stats.recordPacket("server_in", udpFlow.flowId, data, data.length, VpnRelayServer.addressJson(udpFlow.target));
						final TunnelCallback callback = server.callback;
						final int flowId = udpFlow.flowId;
						final CaptureService service = callback.service;
						final FlowPacket task = new FlowPacket(callback, flowId, true, data);
						service.enqueue(task, data.length);
					}
				} catch (final Exception e) {
					// Failures caused by closing the server or socket are ignored. Other failures
					// are reported for this flow.
					if (!server.closed && !udpFlow.upstream.isClosed()) {
						server.stats.recordException("udp_receive", e);
						final TunnelCallback callback = server.callback;
						final int flowId = udpFlow.flowId;
						final CaptureService service = callback.service;
						final CallbackTask task = new CallbackTask(callback, flowId, e, 1);
						service.enqueue(task, 0);
					}
				}
				return;
			}
			case 7: {
				final WorkProcessor processor = (WorkProcessor) this.target;
				final WorkGenerationalId workId = (WorkGenerationalId) this.payload;
				synchronized (processor.lock) {
					final ArrayList listeners = processor.listeners;
					// Size is read once, under the lock. Every listener registered at that moment
					// gets onExecuted(workId, false).
					final int size = listeners.size();
					int index = 0;
					while (index < size) {
						final Object value = listeners.get(index);
						++index;
						((ExecutionListener) value).onExecuted(workId, false);
					}
				}
				return;
			}
			case 8: {
				((TypefaceCallback) this.target).onTypefaceReady((Typeface) this.payload);
				return;
			}
			case 9: {
				RustWebViewClient.evaluateScript((WebView) this.target, (String) this.payload);
				return;
			}
			case 10:
				((LauncherHolder) this.target).launcher.stopWork((StartStopToken) this.payload, WorkInfo.STOP_REASON_TIMEOUT);
				return;
		}
		// Same as case 1, but target and payload swap roles here.
		final TaskQueue queue = (TaskQueue) this.payload;
		final Runnable task = (Runnable) this.target;
		try {
			task.run();
		} finally {
			queue.runNext();
		}
	}

	public final Object target;
	public final Object payload;
	public final int kind;
	public PairTaskRunnable(final int kind, final Object target, final Object payload) {
		this.kind = kind;
		this.target = target;
		this.payload = payload;
	}
}
