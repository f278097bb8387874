/*
 * Builds one shared TLS setup whose trust store holds two certificates embedded as PEM text, plus
 * an optional one read from a system property. getM2MTLSContext creates the instance lazily on
 * first call and returns that same instance afterward. The private constructor parses each
 * certificate and stores it under its subject name. It then feeds the store to an X509
 * TrustManagerFactory and initializes a TLSv1.2 SSLContext with the resulting trust managers. If
 * any step throws one of the caught checked exceptions, the context and the store are both left
 * null.
 */
package com.lorlevan.bgtask;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class M2MTLSContext {
	//***********************************************
    // Attributes of M2MTLSContext
    //***********************************************
	static private M2MTLSContext mTlsContext 	= null;
	
	private SSLContext mSslContext				= null;
	private KeyStore mTrustStore 				= null;

	//***********************************************
    // Constructor of M2MTLSContext
    //***********************************************
	public static M2MTLSContext getM2MTLSContext() {
		if (mTlsContext == null) {
			mTlsContext = new M2MTLSContext();
		}
		
		return mTlsContext;
	}
	
	private M2MTLSContext() {
		// Set only after the last setup step succeeds, so any earlier exception leaves it false
		// and triggers the reset at the end.
		boolean ok = false;
		try {
			// Pins the protocol to TLSv1.2; on a platform without it, NoSuchAlgorithmException is
			// caught below and the context ends up null.
			mSslContext = SSLContext.getInstance("TLSv1.2");
			
			// do load certificate here
			String hengyue1 = "-----BEGIN CERTIFICATE-----\nMIIEqTCCA5GgAwIBAgIQUEztH/eG/PFAt27NYSqaXjANBgkqhkiG9w0BAQsFADBPMQswCQYDVQQGEwJDTjEaMBgGA1UEChMRV29TaWduIENBIExpbWl0ZWQxJDAiBgNVBAMMG0NBIOayg+mAmuWFjei0uVNTTOivgeS5piBHMjAeFw0xNTEyMDMwNTExMThaFw0xNjEyMDMwNTExMThaMBYxFDASBgNVBAMMC2h5c2NpdHkuY29tMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA6B1khA4D9TeTCAJFXpvAMwXKbAoWx+fxL8rJiHyN1fd5TxUfRzSjWufq8x/PW9RtrvPbSXhHxStqg1bFMDLwVwW3DfU0jxk3CBq8TRrnyeNB4vjpxRkKx+S3SsfxyED3DFgRDUyQckWTlFx4Sxm9NObCHLjlgSqHs6Dx8KeOWiCjW2h4XOhyil8lmWgBwhhG0eCLMynFqN2Xbz4XbbcwPWCUW+9ztjFjeWTFafN3EBn7YlQtUTWQnyQlBWXPqKJqOQVr07m33qu/ihM16WKTgni8H1b10w9i6dlZpfQm9PRo/ZWwZFzj39OXz/ykIDahsWemRh+p5ImuTCSwKcpHmQIDAQABo4IBuDCCAbQwCwYDVR0PBAQDAgWgMB0GA1UdJQQWMBQGCCsGAQUFBwMCBggrBgEFBQcDATAJBgNVHRMEAjAAMB0GA1UdDgQWBBQyaGRXRF00GdKwbKH11Q2nZirzlTAfBgNVHSMEGDAWgBQw2nSG8yiQVp7XMTHCvVnNkxI5HTB/BggrBgEFBQcBAQRzMHEwNQYIKwYBBQUHMAGGKWh0dHA6Ly9vY3NwMi53b3NpZ24uY24vY2EyZzIvc2VydmVyMS9mcmVlMDgGCCsGAQUFBzAChixodHRwOi8vYWlhMi53b3NpZ24uY24vY2EyZzIuc2VydmVyMS5mcmVlLmNlcjA+BgNVHR8ENzA1MDOgMaAvhi1odHRwOi8vY3JsczIud29zaWduLmNuL2NhMmcyLXNlcnZlcjEtZnJlZS5jcmwwJwYDVR0RBCAwHoILaHlzY2l0eS5jb22CD3d3dy5oeXNjaXR5LmNvbTBRBgNVHSAESjBIMAgGBmeBDAECATA8Bg0rBgEEAYKbUQYBAgICMCswKQYIKwYBBQUHAgEWHWh0dHA6Ly93d3cud29zaWduLmNvbS9wb2xpY3kvMA0GCSqGSIb3DQEBCwUAA4IBAQCRbRfqUriHhVuJikLATHbgwDrcE9aXYeXTdzn93PxWOH8aiCnogudrqk09awxBgmeQx9UymR9pqZd5lzDfaXKLx5DkGC7EMgUNb9eCQbUCHUpJqQAS9jFP+WCNdiWpqy+Li2ZurceSyw4SIBpeBHqS/lgi5ZnXlGr3Q9oyPVj741ifPx3L1KhQ7r+WIdT89BMtvr9A/ALeDJA9RIH0rCji09pEc19x4S9qP/ygnHyanmL2Z0HdwCPk+krKvycjJDpc3oKjzStpJOVYp1U3dKTiZBhCLwiOwt9Upqzt+cV+YiHnfea2dwrSM3+CMTHPMUNurXJYEoH5Sc8KPaZGOgHU\n-----END CERTIFICATE-----";
			
			String hengyue2 = "-----BEGIN CERTIFICATE-----\nMIIF1jCCBL6gAwIBAgIQRYZ/uXQY9drNO4yocCMsZTANBgkqhkiG9w0BAQsFADCBhTELMAkGA1UEBhMCUEwxIjAgBgNVBAoTGVVuaXpldG8gVGVjaG5vbG9naWVzIFMuQS4xJzAlBgNVBAsTHkNlcnR1bSBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eTEpMCcGA1UEAxMgQ2VydHVtIERvbWFpbiBWYWxpZGF0aW9uIENBIFNIQTIwHhcNMTYxMjA1MDcyNDMzWhcNMTcxMjA1MDcyNDMzWjAnMQswCQYDVQQGEwJDTjEYMBYGA1UEAwwPd3d3Lmh5c2NpdHkuY29tMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmwBHUeJijyBy7dWp9v/59MDIQ9VO4xa2SV/Jnw/YX/EVIunN+lJpGYvSFKfXRdy4d+3alnMk/oGJwX51Fn/PJ53vHRz8vQBF9uEvjHi5ma00HD4gpljNi3SQtyuH/iJi1sFIkcFymtC7nGHJhEiXRBaPifMwbbiMlz9zvLR/BAfUk0KNQfvqEGo2AaEWimg+IO5TuJ1DAdYu62GkXGpxm/NYRYF9gDIYqSJyQWUyAaTyFk3chddC1X+GnfWC9miFkEzM3QUzMESM9j17Io23D5c/+jjc8xuZkUFG3u+FsEP9pE9GuVNR9w6O479+uh4G9nwerhAX9084Qn+u/kroiQIDAQABo4ICnTCCApkwDAYDVR0TAQH/BAIwADAyBgNVHR8EKzApMCegJaAjhiFodHRwOi8vY3JsLmNlcnR1bS5wbC9kdmNhc2hhMi5jcmwwcQYIKwYBBQUHAQEEZTBjMCsGCCsGAQUFBzABhh9odHRwOi8vZHZjYXNoYTIub2NzcC1jZXJ0dW0uY29tMDQGCCsGAQUFBzAChihodHRwOi8vcmVwb3NpdG9yeS5jZXJ0dW0ucGwvZHZjYXNoYTIuY2VyMB8GA1UdIwQYMBaAFOUxrb86EZb0g7xQPNS3kJuQ7t4lMB0GA1UdDgQWBBSCFTLYlGmb8Z/60SxVCmdxpm+RXTAdBgNVHRIEFjAUgRJkdmNhc2hhMkBjZXJ0dW0ucGwwDgYDVR0PAQH/BAQDAgWgMIIBFgYDVR0gBIIBDTCCAQkwggEFBgsqhGgBhvZ3AgUBAzCB9TCB8gYIKwYBBQUHAgIwgeUwIBYZVW5pemV0byBUZWNobm9sb2dpZXMgUy5BLjADAgECGoHAVXNhZ2Ugb2YgdGhpcyBjZXJ0aWZpY2F0ZSBpcyBzdHJpY3RseSBzdWJqZWN0ZWQgdG8gdGhlIENFUlRVTSBDZXJ0aWZpY2F0aW9uIFByYWN0aWNlIFN0YXRlbWVudCAoQ1BTKSBpbmNvcnBvcmF0ZWQgYnkgcmVmZXJlbmNlIGhlcmVpbiBhbmQgaW4gdGhlIHJlcG9zaXRvcnkgYXQgaHR0cHM6Ly93d3cuY2VydHVtLnBsL3JlcG9zaXRvcnkuMB0GA1UdJQQWMBQGCCsGAQUFBwMBBggrBgEFBQcDAjARBglghkgBhvhCAQEEBAMCBsAwJwYDVR0RBCAwHoILaHlzY2l0eS5jb22CD3d3dy5oeXNjaXR5LmNvbTANBgkqhkiG9w0BAQsFAAOCAQEALgh0JhwKWuEQpbWprxunrCugZOWkNHXWdaCAMm9l0RmjSCiCX+BCfSjhtp4ywgBGRucZE+VWS+uao/4GB46wslUSiho2czbBQ8GG2HHlIKR5Dkdse9ZNQKo6K853+6MO/a2HI75gsuPJyVoDEMl/a6Nz2W2f4K/Oku5v90SxDCOqVu/exu+ltL5b+CpB+KSZzyDOfKjOpg/+J5iQUBwGgM6KbwqqK+EbXrkPP8lkzlJl7sm3s26UPuD0GtOakFW0YAnGv1NkS/WLTLsjctnAiWaB2MW7IBlnjbrA5kxWK6k42Ujm8bBOwm6t7J6urn1zvlc/K9oWVptuZ98c+sqwDQ==\n-----END CERTIFICATE-----";
			
			
			// The PEM text is turned into ASCII bytes and wrapped in a stream, because
			// CertificateFactory reads certificates from an InputStream.
			InputStream fis1 = new ByteArrayInputStream(hengyue1.getBytes("ASCII"));
			BufferedInputStream bis1 = new BufferedInputStream(fis1);

			CertificateFactory certificateFactory1 = CertificateFactory.getInstance("X.509");
			X509Certificate cert1 = (X509Certificate) certificateFactory1.generateCertificate(bis1);
			// The subject distinguished name becomes the key store alias. Two certificates with
			// the same subject would share an alias, and the second setCertificateEntry would
			// replace the first.
			String alias1 = cert1.getSubjectX500Principal().getName();
			
			InputStream fis2 = new ByteArrayInputStream(hengyue2.getBytes("ASCII"));		
			BufferedInputStream bis2 = new BufferedInputStream(fis2);

			CertificateFactory certificateFactory2 = CertificateFactory.getInstance("X.509");
			X509Certificate cert2 = (X509Certificate) certificateFactory2.generateCertificate(bis2);
			String alias2 = cert2.getSubjectX500Principal().getName();

			mTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with a null stream creates an empty store; without this load the store is
			// uninitialized and setCertificateEntry throws KeyStoreException.
			mTrustStore.load(null);
			mTrustStore.setCertificateEntry(alias1, cert1);
			mTrustStore.setCertificateEntry(alias2, cert2);
			// A certificate given as PEM text in lorlevan.tls.cert (a stand-in server's) is trusted as well.
			String extra = System.getProperty("lorlevan.tls.cert");
			// A value that does not parse throws CertificateException, which discards the whole
			// context, built-in certificates included.
			if (extra != null)
				mTrustStore.setCertificateEntry("lorlevan.tls.cert", certificateFactory1.generateCertificate(new ByteArrayInputStream(extra.getBytes("ASCII"))));
			
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
			// The resulting trust managers accept a server chain only if it verifies against
			// certificates in this store; the platform's default authorities are not consulted.
			tmf.init(mTrustStore);

			TrustManager[] trustManagers = tmf.getTrustManagers();

			// A null key manager array means no client certificate is offered; the SecureRandom
			// supplies randomness for handshakes.
			mSslContext.init(null, trustManagers, new SecureRandom());
			
			ok = true;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}
		
		// Clearing both fields prevents a half-built state from leaking out, for example a filled
		// store whose SSL context was never initialized.
		if (!ok) {
			mSslContext = null;
			mTrustStore = null;
		}
	}
	
	public SSLSocketFactory getSocketFactory() {
		// Returns null after failed setup, so callers must check before installing it on a
		// connection.
		return (mSslContext == null) ? null : mSslContext.getSocketFactory();
	}
	
	public KeyStore getTrustStore() {
		// Null when setup failed; otherwise it is the store the trust managers were built from.
		return mTrustStore;
	}
}
