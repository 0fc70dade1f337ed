package app.reset;

import android.content.pm.PackageManager;
import android.net.Network;

import java.io.IOException;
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

import org.json.JSONException;

public interface NetworkProbe {
  /**
   * Implementations may throw any of these checked exceptions, so every caller must catch or
   * declare all of them.
   */
  void scan(final String sharedName, final Network printerNetwork) throws PackageManager.NameNotFoundException, IOException, InterruptedException, URISyntaxException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException, InvalidParameterSpecException, JSONException;
}
