/*
 * Checks a keystore against an embedded root certificate. verifyTrustStore loads the store from a
 * resource location and accepts it only if at least one entry is signed by that root and at least
 * one entry carries a custom extension whose decoded ASN.1 text contains a fixed host name.
 * getPublicRootCA parses the PEM text and rejects it outside its validity period, while
 * validateExtension and toDERObject pull out and decode the extension with Bouncy Castle.
 * convertToX509 separately parses any X.509 stream. Failures are printed to standard output and
 * become false, or are wrapped in PxNebulaException.
 */
package com.pax.nebula.util;

import com.pax.nebula.exception.PxNebulaException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERObject;
import org.springframework.util.ResourceUtils;

public class CertificateUtils {

    private static final String X_509_CER_TYPE = "X.509";
    /**
     * Object identifier passed to getExtensionValue in validateExtension.
     */
    private static final String PAX_EXTENSION_KEY = "1.1.1.1";
    private static final String PXRRS_CN = "pxrrs.pax.us";

    private static final String NO_EXTENSION_FOUND = "No PxRetailerRestService extension found";

    /**
     * Verify given trust-store is valid or not.
     * Checks certificate chain against Public root CA
     * Checks if given domain is valid or not
     *
     * @param trustStore
     * @param trustStorePassword
     * @param trustStoreType
     * @return true if certificate store is verified true otherwise return false
     */
    public static boolean verifyTrustStore(String trustStore, String trustStoreType, String trustStorePassword) {
        // Two independent flags are used because the signature match and the extension match may
        // come from different entries. Each is searched for only until it is first found.
        boolean certChainFound = false;
        boolean extFound = false;
        try {
            final X509Certificate rootCert = getPublicRootCA();
            // ResourceUtils.getURL accepts classpath: locations as well as plain paths, but the
            // result is then opened as a file path, so it must point at a file on disk.
            URL trustStoreUrl = ResourceUtils.getURL(trustStore);
            KeyStore ks = KeyStore.getInstance(trustStoreType);
            InputStream is = new FileInputStream(trustStoreUrl.toURI().getPath());
            ks.load(is, trustStorePassword.toCharArray());
            Enumeration<String> aliasList = ks.aliases();
            while (aliasList.hasMoreElements()) {
                String alias = aliasList.nextElement();
                X509Certificate x509Cert = (X509Certificate) ks.getCertificate(alias);
                try {
                    if (!certChainFound) {
                        // verify throws SignatureException when this entry was not signed by the
                        // root key. That case is caught below and the loop moves on, while any
                        // other exception ends the whole check with false.
                        x509Cert.verify(rootCert.getPublicKey());
                        certChainFound = true;
                        try {
                            is.close();
                        } catch (IOException ignore) {
                        }
                    }
                    // An entry whose signature check threw SignatureException never reaches this
                    // step, because both share one try block. Once the chain has been found, every
                    // later entry reaches it.
                    if (!extFound) {
                        extFound = validateExtension(x509Cert);
                    }
                } catch (SignatureException ignore) {
                }
            }
            is.close();
            // A missing result is printed, not thrown; the return value below carries the outcome.
            if (!certChainFound) {
                System.out.println(CertificateUtils.class.getCanonicalName()
                        + "Found no PAX signed certificate in configured trust-store {}" + trustStore);
            }
            if (!extFound) {
                System.out.println(CertificateUtils.class.getCanonicalName()
                        + NO_EXTENSION_FOUND + " trust-store {}" + trustStore);
            }
        } catch (Exception ex) {
            System.out.println(CertificateUtils.class.getCanonicalName()
                    + "Unable to validate trust-store {}" + trustStore + ex);
            return false;
        }
        // Example: one root-signed entry plus another entry with the extension gives true, while a
        // root-signed store without the extension gives false.
        return (certChainFound && extFound);
    }

    private static boolean validateExtension(X509Certificate cert) throws PxNebulaException {
        // getExtensionValue returns the DER-encoded OCTET STRING that wraps the extension
        // contents, or null when the certificate lacks the extension.
        byte[] extValue = cert.getExtensionValue(PAX_EXTENSION_KEY);
        if (extValue != null && extValue.length > 0) {
            try {
                DERObject o = toDERObject(extValue);
                // The match is a case-insensitive substring test on the decoded object's toString
                // form, so the host name may appear anywhere in that text.
                String extContent = o.toString();
                if (extContent.toLowerCase().contains(PXRRS_CN)) { return true; }
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Reads only the first ASN.1 object from the bytes.
     */
    private static DERObject toDERObject(byte[] data) throws IOException {
        ByteArrayInputStream inStream = new ByteArrayInputStream(data);
        ASN1InputStream asnInputStream = new ASN1InputStream(inStream);
        return asnInputStream.readObject();
    }

    private static X509Certificate getPublicRootCA() throws PxNebulaException {
        // Fixed PEM text of the root certificate that verifyTrustStore checks signatures against.
        String pxrrsRootCA = "-----BEGIN CERTIFICATE-----\n"
                + "MIID0TCCArmgAwIBAgIJAPBqI0JY1XEWMA0GCSqGSIb3DQEBCwUAMHcxCzAJBgNV\n"
                + "BAYTAlVTMRAwDgYDVQQIDAdBcml6b25hMQ4wDAYDVQQHDAVUZW1wZTEdMBsGA1UE\n"
                + "CgwUUEFYIFRlY2hub2xvZ3ksIEluYy4xEjAQBgNVBAsMCU11bHRpbGFuZTETMBEG\n"
                + "A1UEAwwKd3d3LnBheC51czAeFw0yMDA4MjAxNzEzMzlaFw0zNTA4MTcxNzEzMzla\n"
                + "MHcxCzAJBgNVBAYTAlVTMRAwDgYDVQQIDAdBcml6b25hMQ4wDAYDVQQHDAVUZW1w\n"
                + "ZTEdMBsGA1UECgwUUEFYIFRlY2hub2xvZ3ksIEluYy4xEjAQBgNVBAsMCU11bHRp\n"
                + "bGFuZTETMBEGA1UEAwwKd3d3LnBheC51czCCASIwDQYJKoZIhvcNAQEBBQADggEP\n"
                + "ADCCAQoCggEBAMtD65cvxDQL79mLLY771pFiSEPja7KLiA6qWJECrCEZtZSqMQjj\n"
                + "9t6/j58iX3xyMucizmWiJQrTH6qJiV+kSpYBOCK0Ce7YTZpMt7Ko85bzzdpfRnWH\n"
                + "6VwInvZXLzc11BRSEKF7PtlJnp+X/1hQQ/0iRD+yJJcYLb5Pqk2T3dWMXaq8HpLp\n"
                + "ogTn5jZQZURw6fajA63vtew3KlyNT9n1yqYDW5HjpAf1Sf/qdlbhS7OWX6F/mOnV\n"
                + "FGiRXn/2DH67Trmr5On2bn0cotIVNLVp1t01WzGfx/btof6L0BL7qvmdwR4jgzes\n"
                + "O4e6bvv/68fiJWwevmLpBQVdfeA0oJw4Hr0CAwEAAaNgMF4wHQYDVR0OBBYEFH/b\n"
                + "wHaqQECO3JiSKbupPoDZSbvmMB8GA1UdIwQYMBaAFH/bwHaqQECO3JiSKbupPoDZ\n"
                + "SbvmMAwGA1UdEwQFMAMBAf8wDgYDVR0PAQH/BAQDAgGGMA0GCSqGSIb3DQEBCwUA\n"
                + "A4IBAQAHCjL2FtVP7haFAthxG3MxYFOFmrXOq2wiw++9Aj6Qio7NX09Svdl64OWz\n"
                + "ynuQHTfEZQrUq4cCRlUYW7x/xJCh/+UkgmTXscwlt0Wi+ZK5pAUEaOJvuL3fDRVU\n"
                + "WblLUpilsv/PRvQb/7SffWHH/UGSqRKc5lvmEK03aBKNZPnOBYs8Couq9gYYzV/X\n"
                + "wnN52J+dVXCy+58i/o4Ye51svB/+qVZ7uXHHy7Kk0o6Tpqf7zbq/AfzsR07E9cT2\n"
                + "FWJNcV8T1SYvtY3xBGRF8eKZdih9637wt9YdpiQlToeE5JeLQzpnj/EgwFjQ1nCy\n"
                + "Sr78zy5/tRUdJT36L+TFtJQlhBwg\n" + "-----END CERTIFICATE-----\n";

        BufferedInputStream bis = null;
        try {
            InputStream certIn = new ByteArrayInputStream(pxrrsRootCA.getBytes());
            bis = new BufferedInputStream(certIn);
            CertificateFactory cf = CertificateFactory.getInstance(X_509_CER_TYPE);
            X509Certificate x509Cert = (X509Certificate) cf.generateCertificate(certIn);
            // checkValidity throws once the embedded certificate is outside its validity period.
            // The catch below turns that into the ROOT certificate error, after which every
            // verifyTrustStore call returns false.
            x509Cert.checkValidity();
            return x509Cert;
        } catch (CertificateException ex) {
            throw new PxNebulaException("ROOT Certificate is invalid. It should be a x.509 certificate");
        } catch (Exception ex) {
            throw new PxNebulaException("Failed to verify the given certificate");
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Convert Input stream to X.509 Certificate
     *
     * @param certIn
     * @return X.509 certificate
     * @throws PxNebulaException
     */
    public static X509Certificate convertToX509(InputStream certIn) throws PxNebulaException {
        BufferedInputStream bis = null;
        try {
            // Closing bis in finally also closes the caller's stream, so certIn cannot be reused
            // afterward.
            bis = new BufferedInputStream(certIn);
            CertificateFactory cf = CertificateFactory.getInstance(X_509_CER_TYPE);
            X509Certificate x509Cert = (X509Certificate) cf.generateCertificate(certIn);
            return x509Cert;
        } catch (CertificateException ex) {
            throw new PxNebulaException("Certificate is invalid. It should be a x.509 certificate");
        } catch (Exception ex) {
            throw new PxNebulaException("Failed to verify the given certificate");
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException ignore) {
                }
            }
        }
    }
}
