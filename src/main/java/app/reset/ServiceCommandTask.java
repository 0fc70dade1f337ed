/*
 * Runs one printer service action against a host on a given network. It fetches a profile for the
 * action from the API, checks it against the printer session, reads the current state over the
 * connection, and builds parameters from the profile's private section. That section must hold
 * exactly a keyword for clear_errors, or exactly packets for any other action. It then opens a
 * service command and an SNMP client, checks the printer's identity and executes the command; for
 * clear_errors it also rereads the counters and shows the error history.
 */
package app.reset;

import android.content.pm.PackageManager;
import android.net.Network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

import app.printer.reset.CounterReader;
import app.printer.reset.NetworkTarget;
import printer.service.ServiceHelper;
import printer.service2.PrinterController;
import printer.service2.ProfileUtils;
import printer.service2.Hashes;
import printer.service2.ServiceCommand;
import printer.service2.ServiceProfile;
import printer.service2.SnmpClient;
import printer.service2.ValueSnapshot;
import pro.wicreset.android.MainActivity;

public final class ServiceCommandTask implements NetworkProbe {
	public final ServiceProfile profile;
	public final String action;
	public final ValueSnapshot connection;
	public final MainActivity activity;
	public ServiceCommandTask(ValueSnapshot connection, ServiceProfile profile, String action, MainActivity activity) {
		super();
		this.activity = activity;
		this.profile = profile;
		this.action = action;
		this.connection = connection;
	}
	@Override
	public void scan(String host, Network network) throws PackageManager.NameNotFoundException, IOException, InterruptedException, URISyntaxException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException, InvalidParameterSpecException, JSONException {
		final JSONObject profileJson;
		try {
			// Two actions map to texts from the profile (nozzle to statusText, colour to
			// detailText), and clear_errors becomes clear_error_history. Any other action is sent
			// unchanged.
			final String serviceAction = action.equals("nozzle") ? profile.statusText : action.equals("colour") ? profile.detailText : action.equals("clear_errors") ? "clear_error_history" : action;
			profileJson = ServiceHelper.fetchProfile(activity.apiClient, profile.printerModel, profile.printerSerial, profile.printerSession.firmware, serviceAction, activity.sessionState.getInstallationId(), profile.printerSession.printerContext);
			final PrinterController profileData = new PrinterController(profileJson, profile.printerModel, profile.printerSerial, profile.printerSession.firmware, serviceAction, activity.sessionState.getInstallationId());
			profileData.requireMatching(profile.printerSession);
			final ServiceProfile read = ServiceHelper.buildReadResult(profile.printerSession, profileData, connection);
			final JSONObject request = profileJson.getJSONObject("private");
			final JSONObject parameters = ServiceHelper.buildPrinterJson(profileData, read.profile).put("schema", "wicreset.android-service.action.v1").put("action", action);
			final HashSet<String> privateKeys = new HashSet<>();
			// The key names are collected so the checks below can compare them as an exact set.
			request.keys().forEachRemaining(new CollectInto(privateKeys, 1));
			if (action.equals("clear_errors")) {
				// Only the exact set {keyword} passes, so an extra packets key also throws.
				if (!privateKeys.equals(new HashSet<>(Arrays.asList("keyword")))) {
					throw new IOException("service_profile_invalid");
				}
				final byte[] keyword = Base64.getDecoder().decode(request.getString("keyword"));
				try {
					final int[] parameterKeyword = new int[keyword.length];
					for (int index = 0; index < keyword.length; ++index) {
						// Masking with 0xff keeps each value in the range 0 to 255; for example,
						// the byte -1 becomes 255.
						parameterKeyword[index] = keyword[index] & 0xff;
					}
					parameters.put("keyword", new JSONArray(parameterKeyword));
					Arrays.fill(parameterKeyword, 0);
				} finally {
					// This finally block wipes the decoded bytes and drops the keyword from the
					// request even if building the JSON array fails.
					Arrays.fill(keyword, (byte) 0);
					request.remove("keyword");
				}
				final Element service = ProfileUtils.findChildElement(profileData.serverProfile, "service", true);
				// write_width comes from sendlen and is -1 when absent; addresses is the register
				// set from the read.
				parameters.put("write_width", ProfileUtils.getLongChild(service, "sendlen", -1L)).put("addresses", new JSONArray(read.registerSet));
			} else {
				if (!privateKeys.equals(new HashSet<>(Arrays.asList("packets")))) {
					throw new IOException("service_profile_invalid");
				}
				final JSONArray encodedPackets = request.getJSONArray("packets");
				final JSONArray normalized = new JSONArray();
				// One to eight packets are allowed.
				if (encodedPackets.length() == 0 || encodedPackets.length() > 8) {
					throw new IOException("service_profile_invalid");
				}
				int sourceTotal = 0;
				for (int index = 0; index < encodedPackets.length(); ++index) {
					final String encoded = encodedPackets.getString(index);
					final byte[] packet = Base64.getDecoder().decode(encoded);
					try {
						sourceTotal += packet.length;
						// Each packet must be non-empty, the decoded total must stay within 65536
						// bytes, and re-encoding must reproduce the string exactly. For example,
						// two 40000-byte packets fail on the second, since the total reaches
						// 80000.
						if (sourceTotal > 65536 || packet.length == 0 || !Base64.getEncoder().encodeToString(packet).equals(encoded)) {
							throw new IOException("service_profile_invalid");
						}
						// Each entry keeps the original encoding together with the SHA-256 hex of
						// its decoded bytes.
						normalized.put(new JSONObject().put("base64", encoded).put("sha256", Hashes.sha256Hex(packet)));
					} finally {
						Arrays.fill(packet, (byte) 0);
					}
				}
				parameters.put("packets", normalized).put("port", ProfileUtils.getLongChild(ProfileUtils.findChildElement(profileData.serverProfile, "service", true), "network_print_port", -1L));
				request.remove("packets");
			}
			// The private section is removed once its contents have been moved into the
			// parameters.
			profileJson.remove("private");
			// A one-element array gives the request object a mutable flag that it shares with the
			// catch block below.
			final var attempted = new boolean[] {false};
			try (var service = new ServiceCommand(parameters, read, action)) {
				try (var client = new SnmpClient(InetAddress.getByName(host), new CounterReader(5, network))) {
					parameters.remove("packets");
					parameters.remove("keyword");
					parameters.remove("addresses");
					// Identity is checked before the command runs. For clear_errors it is checked
					// again after the counters are read, before proState is replaced.
					activity.verifyPrinterIdentity(client, connection);
					service.execute(new CounterReader(6, client), new NetworkTarget(host, network, 5), new ServiceRequest(activity, profileData, action, profile, attempted));
					if (action.equals("clear_errors")) {
						final long[] counters = ProfileUtils.readAllCounters(new CounterReader(6, client), read);
						activity.verifyPrinterIdentity(client, connection);
						activity.proState = read;
						activity.showErrorHistory(read, counters);
						activity.showToast(pro.wicreset.android.R.string.pro_cleared);
					} else {
						activity.showToast(pro.wicreset.android.R.string.pro_submitted);
					}
				}
			} catch (Exception cause) {
				// Once the flag is set, any failure is rethrown as an unconfirmed write or command
				// error, with the original failure as its cause.
				if (attempted[0]) {
					final String error = action.equals("clear_errors") ? "service_write_unconfirmed" : "service_command_unconfirmed";
					throw new IOException(error, cause);
				}
				// A failure before the flag is set propagates unchanged.
				throw cause;
			}
		} catch (Throwable throwable) {
			throw throwable;
		}
	}
}
