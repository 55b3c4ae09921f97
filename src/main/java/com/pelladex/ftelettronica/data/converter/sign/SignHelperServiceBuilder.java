/*
 * Builds a document signature service whose CAdES part checks certificates through a default
 * common verifier, so callers get signing without setting up DSS themselves.
 */
package com.pelladex.ftelettronica.data.converter.sign;

import eu.europa.esig.dss.cades.signature.CAdESService;
import eu.europa.esig.dss.spi.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.ws.signature.common.RemoteDocumentSignatureService;
import eu.europa.esig.dss.ws.signature.common.RemoteDocumentSignatureServiceImpl;

/**
 * Builds the signature service that SignHelper uses to make CAdES signatures.
 */
public class SignHelperServiceBuilder {

    public RemoteDocumentSignatureService build() {
        RemoteDocumentSignatureServiceImpl service = new RemoteDocumentSignatureServiceImpl();
        // Only the CAdES service is set, and its verifier gets no certificate sources added.
        service.setCadesService(new CAdESService(new CommonCertificateVerifier()));
        return service;
    }
}
