/*
 * Sends one Task as an HTTP request and turns the reply into a GarlezaValue. send delegates to
 * sendTaskToServer, which builds the URL from the https or http base plus the command name, sets
 * timeouts and headers, and adds a Basic Authorization header for secure tasks. It writes any JSON
 * payload as a POST body, then reads the reply from the input stream or, on failure, from the
 * error stream. A reply starting with "[" or "{" is parsed as JSON, and any status other than 200
 * raises GarlezaServiceException carrying the parsed value. installTrustManager is a separate
 * static step that installs a default TLS socket factory built on HttpsTrustManager.
 */
package se.garleza.client.service;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.io.CharStreams;
import com.google.inject.Inject;

import de.akquinet.android.androlog.Log;
import de.akquinet.android.androlog.LogHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.garleza.client.guice.GarlezaApi;
import se.garleza.client.utils.GarlezaTools;

public class GarlezaServiceHttpConnector implements GarlezaServiceConnector
{

    /**
     * Every request overwrites this from whichever pool thread runs it, so it holds only the most
     * recently built URL.
     */
    public static URL CURRENT_URL;

    private static final String CLIENT_AGREEMENT = "TLS";
    /**
     * One shared HttpsTrustManager instance, used only when installTrustManager builds the default
     * SSL context.
     */
    private static final TrustManager[] TRUST_MANAGERS = new TrustManager[] { new HttpsTrustManager() };

    /**
     * Guice fills these injected fields after the no-argument constructor returns, so they are
     * still null inside it.
     */
    @Inject
    @GarlezaApi.HttpUrl
    private String httpUrl;

    @Inject
    @GarlezaApi.HttpsUrl
    private String httpsUrl;

    @Inject
    @GarlezaApi.Username
    private String username;

    @Inject
    @GarlezaApi.Password
    private String password;

    @Inject
    Context context;


    public GarlezaServiceHttpConnector()
    {
    	Log.i("GarlezaServiceHttpConnector.GarlezaServiceHttpConnector");
    }

    /**
     * Wraps timeout, IO and JSON failures in GarlezaServiceException with code 0. Exceptions that
     * already carry a status pass through unchanged.
     */
    public GarlezaValue send(GarlezaService.Task task) throws GarlezaServiceException
    {
        try {
            return sendTaskToServer( task );
        } catch (SocketTimeoutException exception) {
            Log.e(this, "timeout", exception);
            throw new GarlezaServiceException( exception );
        } catch (IOException exception) {
            Log.e(this, "io", exception );
            throw new GarlezaServiceException( exception );
        } catch (JSONException exception) {
            Log.e(this, "json", exception );
            throw new GarlezaServiceException( exception );
        }
    }

    private GarlezaValue sendTaskToServer( GarlezaService.Task task )
        throws
        IOException,
        GarlezaServiceException,
        JSONException
    {
        String commandUrl = null;

        if ( task.isSecure() ) {
            // For example, base B and command getteamsports give B/getteamsports; the command is
            // not escaped.
            commandUrl = String.format("%s/%s", httpsUrl, task.getCommand());
        } else {
            commandUrl = String.format("%s/%s", httpUrl, task.getCommand());
        }

        Log.d("commandUrl = " + commandUrl);

        URL url = new URL(commandUrl);
        CURRENT_URL = url;

        // A secure task must have an https connection; other tasks may use plain http.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // An http base for a secure task raises IllegalStateException, which send does not wrap.
        // GarlezaService.execute still hands it to the promise through its Throwable catch.
        Preconditions.checkState( !task.isSecure() || connection instanceof HttpsURLConnection, "Secure task is using http" );

        // 30,000 ms each for connecting and for reading. An expired timer raises
        // SocketTimeoutException, which send wraps with code 0.
        connection.setConnectTimeout(1000 * 30);
        connection.setReadTimeout(1000 * 30);

        connection.setRequestMethod( task.hasJson() ? "POST" : "GET" );
        if ( connection instanceof HttpsURLConnection ) {
            ( (HttpsURLConnection) connection ).setHostnameVerifier( new LoggingHostNameVerifier() );
        }
        connection.setDoInput(true);

        if ( task.hasJson() ) {
            // Output must be enabled before getOutputStream is used for the POST body below.
            connection.setDoOutput(true);
        }

        // Stays "UNK" if the package lookup fails, giving a User-Agent such as "Garleza/UNK
        // Android/<release>".
        String version_name = "UNK";
        try {
            version_name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {}

        connection.setRequestProperty("User-Agent", "Garleza/" + version_name + " Android/" + Build.VERSION.RELEASE );
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");

        if (task.isSecure()) {
            // Only secure tasks carry the credentials header.
            connection.setRequestProperty("Authorization", getAuthToken() );
        }

        connection.connect();

        if (task.hasJson()) {
            OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), Charsets.UTF_8);
            try {
                writer.write(task.getJson().toString());
                writer.flush();
            } finally {
                writer.close();
            }
        }

        Log.i("GarlezaServiceHttpConnector.sendTaskToServer");

        final int code;
        try {
            // This is where we fail if the server is not reachable
            code = connection.getResponseCode();
        } catch (IOException e) {
            // An IOException whose message mentions an authentication challenge is reported as
            // status 401. Any other IOException is rethrown, and send wraps it with code 0.
            if (e.getMessage() != null && e.getMessage().toLowerCase().contains("authentication challenge"))
                throw new GarlezaServiceException(401, e);
            else
                throw e;
        }
        // Read before the body, and read again when a non-200 exception is built.
        final String responseMessage = connection.getResponseMessage();

        Log.d("code = " + code);
        Log.d("responseMessage = " + responseMessage);

        String data;
        // For error statuses getInputStream throws IOException, so the body is then taken from
        // getErrorStream instead.
        try {
            InputStreamReader inputStreamReader = new InputStreamReader( connection.getInputStream(), Charsets.UTF_8 );
            try {
                data = CharStreams.toString(inputStreamReader);
            }
            finally {
                inputStreamReader.close();
            }
        } catch (IOException e) {
            InputStream errorStream = connection.getErrorStream();
            if (errorStream == null) {
                // no error body was sent
                data = null;
            } else {
                InputStreamReader inputStreamReader = new InputStreamReader( errorStream, Charsets.UTF_8 );
                try {
                    data = CharStreams.toString(inputStreamReader);
                }
                finally {
                    inputStreamReader.close();
                }
            }
        }

        Log.d( "input data = " + data );

        GarlezaValue value;

        // The first character decides the type. Leading whitespace or an empty body gives an empty
        // GarlezaValue. Malformed JSON throws JSONException before the status check, so even a
        // non-200 reply then ends as code 0.
        if (data != null && data.startsWith("[")) {
            value = new GarlezaValue(new JSONArray(data));
        } else if (data != null && data.startsWith("{")) {
            value = new GarlezaValue(new JSONObject(data));
        } else {
            value = new GarlezaValue();
        }

        // Any status other than 200, including other 2xx codes, is raised with the parsed body
        // attached.
        if (code != 200) {
            throw new GarlezaServiceException(code, connection.getResponseMessage(), value  );
        }

        return value;
    }

    /**
     * The header value is "Basic " followed by the GarlezaTools.makeHash result for the injected
     * username and password.
     */
    private String getAuthToken()
    {
        return String.format("Basic %s", GarlezaTools.makeHash(username, password) );
    }

    /**
     * Logs each host name checked and returns the platform default verifier's decision unchanged.
     */
    private class LoggingHostNameVerifier implements HostnameVerifier
    {

        public boolean verify(String hostname, SSLSession session)
        {
            Log.i("RestUtilImpl", "Verifying certificate for "+ hostname);

            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }

    public static class HttpsTrustManager implements X509TrustManager
    {
        private static final String VALID_COMMON_NAME = "CN=Microsoft Internet Authority";

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
        {
            return;
        }

        /**
         * Builds a fresh platform trust manager on every handshake and lets it decide. A
         * CertificateException from it aborts the handshake.
         */
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
        {
            defaultTrustManager().checkServerTrusted(chain, authType);
        }

        public X509Certificate[] getAcceptedIssuers()
        {
            return new X509Certificate[0];
        }

        // Platform trust manager backed by the system key store
        private static X509TrustManager defaultTrustManager() throws CertificateException
        {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null key store makes the factory use the platform's default trusted
                // certificates.
                factory.init((KeyStore) null);
                // Returns the first X509TrustManager found; if there is none, the throw below
                // reports it.
                for (TrustManager manager : factory.getTrustManagers()) {
                    if (manager instanceof X509TrustManager) {
                        return (X509TrustManager) manager;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new CertificateException(e);
            }
            throw new CertificateException("No default trust manager");
        }
    }

    /**
     * Replaces the process-wide default SSL socket factory for HttpsURLConnections opened after
     * this call. If setup fails, the error is only logged and the previous default stays in place.
     */
    public static void installTrustManager() {

        try {

            // Install the trust manager as default
            final SSLContext sc = SSLContext.getInstance( CLIENT_AGREEMENT );
            sc.init(null, TRUST_MANAGERS, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

        } catch (Exception e) {
            Log.e(e.toString());
            Log.e(LogHelper.getStackTraceString(e));
        }
    }


}
