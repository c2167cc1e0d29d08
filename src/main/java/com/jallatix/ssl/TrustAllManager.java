package com.jallatix.ssl;

/**
 * Despite the name, every check is delegated to the platform's default X509 trust manager; if none
 * is found, all chains are rejected.
 */
public final class TrustAllManager implements javax.net.ssl.X509TrustManager {
	private static final java.security.cert.X509Certificate[] acceptedIssuers =
			new java.security.cert.X509Certificate[]
			{};

	private static javax.net.ssl.TrustManager[] trustManagers;

	// The platform's trust manager, which does the actual certificate validation
	private final javax.net.ssl.X509TrustManager platformTrustManager = findPlatformTrustManager();

	private static javax.net.ssl.X509TrustManager findPlatformTrustManager()
	{
		try
		{
			javax.net.ssl.TrustManagerFactory factory = javax.net.ssl.TrustManagerFactory
					.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the system's default trust store.
			factory.init((java.security.KeyStore) null);
			for (javax.net.ssl.TrustManager manager : factory.getTrustManagers())
			{
				if (manager instanceof javax.net.ssl.X509TrustManager)
				{
					return (javax.net.ssl.X509TrustManager) manager;
				}
			}
		}
		catch (java.security.GeneralSecurityException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public final void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType)
			throws java.security.cert.CertificateException
	{
		if (platformTrustManager == null)
		{
			throw new java.security.cert.CertificateException("No trust manager available");
		}
		platformTrustManager.checkClientTrusted(chain, authType);
	}

	public final void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType)
			throws java.security.cert.CertificateException
	{
		if (platformTrustManager == null)
		{
			throw new java.security.cert.CertificateException("No trust manager available");
		}
		platformTrustManager.checkServerTrusted(chain, authType);
	}

	public final java.security.cert.X509Certificate[] getAcceptedIssuers()
	{
		if (platformTrustManager == null)
		{
			// With no platform manager, report no accepted issuers, matching the rejection in both
			// checks.
			return acceptedIssuers;
		}
		return platformTrustManager.getAcceptedIssuers();
	}

	public static void trustAllHosts()
	{
		// One manager instance is built once and reused by every later call.
		if (trustManagers == null)
		{
			trustManagers = new javax.net.ssl.TrustManager[] { new TrustAllManager() };
		}
		
		javax.net.ssl.SSLContext sc = null;

		// Install the trust manager
		try
		{

			sc = javax.net.ssl.SSLContext.getInstance("TLS");

			sc.init(null, trustManagers, new java.security.SecureRandom());

		}
		catch (java.security.NoSuchAlgorithmException e)
		{

			e.printStackTrace();

		}
		catch (java.security.KeyManagementException e)
		{

			e.printStackTrace();

		}
		// This replaces the process-wide default factory for every later HttpsURLConnection.
		javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	}
}
