// Stand-in for Windows' certificate store, which this machine lacks: a provider whose "Windows-MY"
// key store serves the entries of the PKCS#12 file named by the system properties windows.my.file
// and windows.my.password. For the tests and the example's run, not the library.
package mscapi;

import org.bouncycastle.jcajce.provider.keystore.pkcs12.PKCS12KeyStoreSpi;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

public class WindowsMyProvider extends Provider {

    public WindowsMyProvider() {
        super("WindowsMyStandIn", "1.0", "Windows-MY over a PKCS#12 file");
        put("KeyStore.Windows-MY", WindowsMyKeyStore.class.getName());
    }

    /**
     * BouncyCastle's PKCS#12 key store, read from the file with its own password whatever the
     * caller gives, as Windows does.
     */
    public static class WindowsMyKeyStore extends PKCS12KeyStoreSpi.BCPKCS12KeyStore {

        private final char[] password = System.getProperty("windows.my.password").toCharArray();

        @Override
        public void engineLoad(InputStream ignored, char[] unused)
                throws IOException, NoSuchAlgorithmException, CertificateException {
            try (InputStream file = new FileInputStream(System.getProperty("windows.my.file"))) {
                super.engineLoad(file, password);
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] unused) throws NoSuchAlgorithmException, UnrecoverableKeyException {
            return super.engineGetKey(alias, password);
        }
    }
}
