/*
 * Makes an enveloping CAdES baseline-B signature of a file and writes it beside the source as a
 * .p7m. The key comes from a PKCS#11 device, a PKCS#12 file or the Windows MSCAPI store. The
 * constructor builds the signature service, opens the token and picks the signing key once; then
 * sign can run for any number of files, and close releases the token. Each signing is two passes
 * through the service around the token: the service computes the bytes to sign, the token signs
 * them with SHA-256, and the service embeds that value in the output document.
 */
package com.pelladex.ftelettronica.data.converter.sign;

import com.pelladex.ftelettronica.data.pub.InvoiceMgrPreferences;
import com.pelladex.ftelettronica.utils.CardInfo;
import com.pelladex.ftelettronica.utils.PKCS11Utils;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.KeyUsageBit;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.FileDocument;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.MSCAPISignatureToken;
import eu.europa.esig.dss.token.Pkcs11SignatureToken;
import eu.europa.esig.dss.token.Pkcs12SignatureToken;
import eu.europa.esig.dss.token.SignatureTokenConnection;
import eu.europa.esig.dss.utils.Utils;
import eu.europa.esig.dss.ws.converter.DTOConverter;
import eu.europa.esig.dss.ws.converter.RemoteDocumentConverter;
import eu.europa.esig.dss.ws.dto.RemoteCertificate;
import eu.europa.esig.dss.ws.dto.RemoteDocument;
import eu.europa.esig.dss.ws.dto.SignatureValueDTO;
import eu.europa.esig.dss.ws.signature.common.RemoteDocumentSignatureService;
import eu.europa.esig.dss.ws.signature.dto.parameters.RemoteBLevelParameters;
import eu.europa.esig.dss.ws.signature.dto.parameters.RemoteSignatureParameters;

import java.io.IOException;
import java.nio.file.Path;
import java.security.KeyStore;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SignHelper {

    private SignatureTokenConnection token;
    /**
     * Chosen once by getSigner and reused for every sign call, so all files made by one instance
     * carry the same certificate.
     */
    private DSSPrivateKeyEntry signer;
    private RemoteDocumentSignatureService service;

    public SignHelper(InvoiceMgrPreferences.SignatureType signType,
                      String signFile,
                      String signPassword,
                      String signSlot) throws IOException {
        init(signType, signFile, signPassword, signSlot);
    }

    private void init(InvoiceMgrPreferences.SignatureType signType,
                      String signFile,
                      String signPassword,
                      String signSlot) throws IOException {
        // The service is built before the token is opened, so a failure here leaves no open token
        // behind.
        this.service = new SignHelperServiceBuilder().build();
        this.token = getToken(signType, signFile, signPassword, signSlot);
        try {
            this.signer = getSigner(token.getKeys());
        } catch (RuntimeException e) {
            // The caller gets no object to close, so the open token is closed here.
            close();
            throw e;
        }
    }

    /**
     * Output name is the source name plus ".p7m" in the same directory, e.g. invoice.xml becomes
     * invoice.xml.p7m. Failures in the service or the token surface as RuntimeException, not
     * IOException.
     */
    public Path sign(Path source) throws IOException {

        /* prepare the to-be-signed document */
        FileDocument fileToSign = new FileDocument(source.toFile());
        RemoteDocument toSignDocument = RemoteDocumentConverter.toRemoteDocument(fileToSign);

        /* CAdES */
        RemoteSignatureParameters parameters = buildParameters(signer);

        /* Get data to be signed */
        ToBeSigned toBeSigned = getDataToSign(toSignDocument, parameters);

        /* Perform signing */
        SignatureValue signatureValue = signDigest(token, signer, toBeSigned);

        /* Sign document to get DSSDocument */
        DSSDocument signDocument = signDocument(toSignDocument, parameters, signatureValue);

        /* Save result */
        Path p = source.resolveSibling(source.getFileName() + ".p7m");
        signDocument.save(p.toString());

        return p;
    }

    private ToBeSigned getDataToSign(RemoteDocument toSignDocument, RemoteSignatureParameters parameters) {
        ToBeSigned toBeSigned = null;
        try {
            // Any failure from the service or the conversion is rethrown with the original as its
            // cause; the method either returns a value or throws.
            toBeSigned = DTOConverter.toToBeSigned(service.getDataToSign(toSignDocument, parameters));
        } catch (Exception e){
            throw new RuntimeException("Impossibile computare i dati da firmare", e);
        }
        return toBeSigned;
    }

    private SignatureValue signDigest(SignatureTokenConnection token, DSSPrivateKeyEntry signer, ToBeSigned toBeSigned) {
        SignatureValue signatureValue = null;
        try {
            signatureValue = token.sign(toBeSigned, DigestAlgorithm.SHA256, signer);
        } catch (Exception e) {
            throw new RuntimeException("Impossibile ottenere il digest", e);
        }
        return signatureValue;
    }

    private DSSDocument signDocument(RemoteDocument toSignDocument, RemoteSignatureParameters parameters, SignatureValue signatureValue) {
        DSSDocument signDocument = null;
        try {
            // The algorithm and raw bytes from the token travel back to the service as a DTO,
            // which places them into the final document.
            signDocument = RemoteDocumentConverter.toDSSDocument(service.signDocument(toSignDocument, parameters, new SignatureValueDTO(
                    signatureValue.getAlgorithm(), signatureValue.getValue())));
        } catch (Exception e) {
            throw new RuntimeException("Impossibile firmare il documento", e);
        }
        return signDocument;
    }

    /**
     * The token is null only if getToken has not returned, so this can also be called from init
     * after a failed key lookup.
     */
    public void close() {
        if (this.token != null) {
            token.close();
        }
    }

    /**
     * For PKCS11 the path is the library to load, for PKCS12 it is the keystore file; MSCAPI uses
     * neither the path nor the password.
     */
    private SignatureTokenConnection getToken(InvoiceMgrPreferences.SignatureType signType,  String path, String password, String cardSerial) throws IOException {
        switch (signType) {
            case PKCS11:
                // With a serial, the matching card is looked up through PKCS11Utils and its id is
                // passed as the slot; a serial with no matching card stops the signing.
                if (cardSerial != null && !cardSerial.isEmpty()) {
                    PKCS11Utils utils = new PKCS11Utils(path);
                    CardInfo ci = utils.getCardBySerial(cardSerial);
                    if (ci == null) {
                        throw new RuntimeException(MessageFormat.format("Non è stata trovata la carta con seriale {0}, impossibile procedere alla firma", cardSerial));
                    }
                    return new Pkcs11SignatureToken(path, new KeyStore.PasswordProtection(password.toCharArray()), (int) ci.getId());
                } else {
                    // No serial given: the token is opened without a slot argument.
                    return new Pkcs11SignatureToken(path, new KeyStore.PasswordProtection(password.toCharArray()));
                }
            case PKCS12:
                return new Pkcs12SignatureToken(path, new KeyStore.PasswordProtection(password.toCharArray()));
            case MSCAPI:
                return new MSCAPISignatureToken();
            default:
                throw new IllegalArgumentException("Tipo di token per la firma illegale");
        }
    }

    /**
     * Prefers the first key whose certificate has the non-repudiation usage bit, else falls back
     * to the first key. Example: keys [A, B] where only B has the bit gives B; if neither has it,
     * A is used.
     */
    private DSSPrivateKeyEntry  getSigner(List<DSSPrivateKeyEntry> keys) {
        DSSPrivateKeyEntry selectedKey = null;
        // A null or empty key list stops here, before keys.get(0) could fail.
        if (Utils.isCollectionEmpty(keys)) {
            throw new RuntimeException("Nessun certificato trovato nella smartcard", null);
        }
        for (DSSPrivateKeyEntry key : keys) {
            CertificateToken cert = key.getCertificate();
            if (cert.checkKeyUsage(KeyUsageBit.NON_REPUDIATION)) {
                selectedKey = key;
                break;
            }
        }
        if (selectedKey == null) {
            selectedKey = keys.get(0);
        }
        return selectedKey;
    }

    private RemoteSignatureParameters buildParameters(DSSPrivateKeyEntry signer) {
        RemoteSignatureParameters parameters = new RemoteSignatureParameters();
        // No ASiC container: the output is a plain CMS structure.
        parameters.setAsicContainerType(null);
        parameters.setDigestAlgorithm(DigestAlgorithm.SHA256);
        parameters.setSignatureLevel(SignatureLevel.CAdES_BASELINE_B);
        // Enveloping packaging puts the signed content inside the .p7m, so the output holds both
        // file and signature.
        parameters.setSignaturePackaging(SignaturePackaging.ENVELOPING);
        RemoteBLevelParameters bLevelParams = new RemoteBLevelParameters();
        bLevelParams.setSigningDate(new Date());
        parameters.setBLevelParams(bLevelParams);
        // The signing certificate is passed in encoded form, along with the key's own encryption
        // algorithm, so the service can build the signed attributes.
        parameters.setSigningCertificate(new RemoteCertificate(signer.getCertificate().getEncoded()));
        parameters.setEncryptionAlgorithm(signer.getEncryptionAlgorithm());
        CertificateToken[] certificateChain = signer.getCertificateChain();
        // The chain is added only when the token supplies one; otherwise the signature carries
        // just the signing certificate.
        if (Utils.isArrayNotEmpty(certificateChain)) {
            List<RemoteCertificate> certificateChainList = new ArrayList<>();
            for (CertificateToken certificateToken : certificateChain) {
                certificateChainList.add(new RemoteCertificate(certificateToken.getEncoded()));
            }
            parameters.setCertificateChain(certificateChainList);
        }
        return parameters;
    }
}
