/*
 * Tests SignHelper on all three token kinds: PKCS#12 files made with keytool in a temporary
 * directory, two SoftHSM cards created once before all tests, and the Windows-MY key store served
 * by the stubs provider. Each case builds a helper, signs a newly written file through signerOf
 * and closes the helper in finally. signerOf parses the .p7m with BouncyCastle and returns the
 * signer's subject. The constructor's choices are checked by that subject and by the messages of
 * the RuntimeExceptions it throws.
 */
package com.pelladex.ftelettronica.data.converter.sign;

import com.pelladex.ftelettronica.data.pub.InvoiceMgrPreferences.SignatureType;
import mscapi.WindowsMyProvider;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Security;

import static org.junit.jupiter.api.Assertions.*;

class SignHelperTest {

    /**
     * SoftHSM module passed as the token file in the PKCS11 cases.
     */
    private static final String MODULE = "/usr/lib/softhsm/libsofthsm2.so";

    /**
     * A new directory for each test, so keys added in one test never appear in another.
     */
    @TempDir
    Path dir;

    /**
     * Deletes and recreates both cards on every run; card5 is the one reached by serial.
     */
    @BeforeAll
    static void makeCards() throws Exception {
        // SOFTHSM2_CONF points at target/cards (pom.xml); card0 sits at the default slot 0.
        run("bash", "-c", "rm -rf target/cards && stubs/softhsm-token.sh target/cards card0 1234 1111111100000000"
                + " && stubs/softhsm-token.sh target/cards card5 1234 2222222200000005");
    }

    @Test
    void signsSeveralFilesWithPkcs12File() throws Exception {
        Path p12 = keyFile("firma", true);
        SignHelper helper = new SignHelper(SignatureType.PKCS12, p12.toString(), "segreto", null);
        try {
            // Signing twice with one helper shows it stays usable until close.
            assertEquals("CN=firma", signerOf(helper, "uno"));
            assertEquals("CN=firma", signerOf(helper, "due"));
        } finally {
            helper.close();
        }
    }

    @Test
    void picksNonRepudiationKeyElseFirstKey() throws Exception {
        // Both calls write to the same firma.p12, so the aliases add up; with only
        // digitalSignature keys the test expects the first alias, prima.
        keyFile("prima", false);
        Path p12 = keyFile("seconda", false);
        assertEquals("CN=prima", sign(SignatureType.PKCS12, p12.toString(), "segreto", null));
        // Adding a nonRepudiation key makes it win over both earlier entries.
        keyFile("firma", true);
        assertEquals("CN=firma", sign(SignatureType.PKCS12, p12.toString(), "segreto", null));
    }

    @Test
    void tokenWithoutKeyOrWrongPasswordStops() throws Exception {
        // Loading with null makes an empty keystore; saved with the right password, it opens fine,
        // and only the key lookup fails.
        KeyStore empty = KeyStore.getInstance("PKCS12");
        empty.load(null, null);
        Path p12 = dir.resolve("vuoto.p12");
        try (OutputStream out = Files.newOutputStream(p12)) {
            empty.store(out, "segreto".toCharArray());
        }
        assertEquals("Nessun certificato trovato nella smartcard", assertThrows(RuntimeException.class,
                () -> new SignHelper(SignatureType.PKCS12, p12.toString(), "segreto", null)).getMessage());
        // Only the exception type is checked for a wrong password, not its message.
        assertThrows(RuntimeException.class,
                () -> new SignHelper(SignatureType.PKCS12, keyFile("firma", true).toString(), "sbagliata", null));
    }

    @Test
    void signsWithCardAtDefaultSlotOrBySerial() throws Exception {
        assertEquals("CN=card0", sign(SignatureType.PKCS11, MODULE, "1234", null));
        assertEquals("CN=card5", sign(SignatureType.PKCS11, MODULE, "1234", "2222222200000005"));
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> new SignHelper(SignatureType.PKCS11, MODULE, "1234", "9999999900000009"));
        // Only the message's start is fixed, so more text may follow the serial.
        assertTrue(e.getMessage().startsWith("Non è stata trovata la carta con seriale 9999999900000009"));
        // A wrong PIN stops the constructor, which must still close the card it opened.
        int providers = Security.getProviders().length;
        assertThrows(RuntimeException.class, () -> new SignHelper(SignatureType.PKCS11, MODULE, "0000", null));
        // The provider count must match the count before the failed constructor.
        assertEquals(providers, Security.getProviders().length);
    }

    @Test
    void signsFromWindowsStoreStandIn() throws Exception {
        // The properties must be set first: WindowsMyKeyStore reads the password when it is
        // created and the file when it is loaded. File and password are null for MSCAPI.
        System.setProperty("windows.my.file", keyFile("windows", true).toString());
        System.setProperty("windows.my.password", "segreto");
        Security.addProvider(new WindowsMyProvider());
        assertEquals("CN=windows", sign(SignatureType.MSCAPI, null, null, null));
    }

    /** Adds a key, with or without the non-repudiation key usage, to the test's PKCS#12 file. */
    private Path keyFile(String name, boolean nonRepudiation) throws Exception {
        // The file name never changes, so keytool creates the file on the first call and later
        // calls add aliases.
        Path p12 = dir.resolve("firma.p12");
        run("keytool", "-genkeypair", "-keystore", p12.toString(), "-storetype", "PKCS12", "-storepass", "segreto",
                "-alias", name, "-keyalg", "EC", "-dname", "CN=" + name,
                "-ext", nonRepudiation ? "KeyUsage=nonRepudiation" : "KeyUsage=digitalSignature");
        return p12;
    }

    /**
     * Signs one file named fattura and closes the helper even when signing or the checks fail.
     */
    private String sign(SignatureType type, String file, String password, String serial) throws Exception {
        SignHelper helper = new SignHelper(type, file, password, serial);
        try {
            return signerOf(helper, "fattura");
        } finally {
            helper.close();
        }
    }

    /** Signs a new file and checks its .p7m: it verifies, embeds the file and uses SHA-256. */
    private String signerOf(SignHelper helper, String text) throws Exception {
        // Each file holds its own name, for example uno.xml holds uno.
        Path file = Files.writeString(dir.resolve(text + ".xml"), text);
        Path p7m = helper.sign(file);
        // The output sits beside the input with .p7m appended: fattura.xml gives fattura.xml.p7m.
        assertEquals(file + ".p7m", p7m.toString());
        CMSSignedData cms = new CMSSignedData(Files.readAllBytes(p7m));
        // The signature is attached: the content inside the CMS must equal the original bytes.
        assertArrayEquals(Files.readAllBytes(file), (byte[]) cms.getSignedContent().getContent());
        SignerInformation signer = cms.getSignerInfos().iterator().next();
        // Object identifier of SHA-256.
        assertEquals("2.16.840.1.101.3.4.2.1", signer.getDigestAlgOID());
        // The signer's certificate is taken from the .p7m itself and used to verify the signature.
        X509CertificateHolder cert = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID()).iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
        return cert.getSubject().toString();
    }

    private static void run(String... command) throws Exception {
        // Any nonzero exit fails the test; inheritIO shows the command's output in the test log.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }
}
