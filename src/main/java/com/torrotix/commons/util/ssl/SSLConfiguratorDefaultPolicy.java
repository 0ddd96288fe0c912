package com.torrotix.commons.util.ssl;

import com.torrotix.commons.util.logging.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This policy restricts the SSL context protocols explicitly, and
 * restricts the use of weak cipher suites while honoring explicitly
 * enabled cipher suites.
 * <p>
 * Allowed protocols can be changed by setting the system property
 * {@value #POLICY_PROTO_CONFIG_PROPERTY}. By default, only TLSv1 and newer
 * protocols are allowed.
 * <p>
 * The value for {@value #POLICY_PROTO_CONFIG_PROPERTY} is a
 * comma-separated list of protocols, each optionally prefixed by one of:
 * <ul>
 * <li><code>+</code> - always enable the protocol, this is the default with no prefix
 * <li><code>-</code> - disable the protocol
 * </ul>
 * <p>
 * The default denied prorocols are: SSLv2 and SSLv3.
 * <p>
 * Cipher suites can be explicitly allowed or denied by configuring the
 * system property {@value #POLICY_CIPHER_CONFIG_PROPERTY}.
 * <p>
 * The value for {@value #POLICY_CIPHER_CONFIG_PROPERTY} is a
 * comma-separated list of cipher suites, each optionally prefixed by one of:
 * <ul>
 * <li><code>+</code> - always enable the cipher suite, this is the default with no prefix
 * <li><code>-</code> - disable the cipher suite
 * </ul>
 * <p>
 * By default, cipher suites that are anonymous, EXPORT grade, or use
 * NULL, DES, 3DES, DH, RC4 or MD5 algorithms are disabled.
 */
public class SSLConfiguratorDefaultPolicy
implements SSLConfiguratorPolicy
{
    /**
     * {@inheritDoc}
     */
    @Override
    public String[] enabledProtocols(
            String[] supportedProtocols, boolean server)
    {
        //
        // By default, we only allow TLSv1 and newer, unless the environment
        // config property changes this...
        //
        Set<String> enabledProtos = new LinkedHashSet<String>();
        // LinkedHashSet keeps the order the socket factory reported and drops duplicate names, so
        // the result follows supported order, not the order of the allow list.
        enabledProtos.addAll(Arrays.asList(supportedProtocols));
        if (allowProtos.length > 0) {
            // Only names in the allow list survive, so SSLv2Hello stays for a server only if it
            // was added with "+SSLv2Hello" or as a bare entry.
            enabledProtos.retainAll(Arrays.asList(allowProtos));
        }
        if (denyProtos.length > 0) {
            // Deny is applied after allow, so a name in both lists ends up disabled.
            enabledProtos.removeAll(Arrays.asList(denyProtos));
        }

        // SSLv2Hello should always be disabled for Client.
        if (!server) {
            // Case-sensitive match on the exact name "SSLv2Hello".
            enabledProtos.remove(SSLv2Hello);
        }

        // May be empty, e.g. when the factory supports only SSLv3.
        return enabledProtos.toArray(
                new String[enabledProtos.size()]);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String[] enabledCipherSuites(String[] supportedCipherSuites)
    {
        // Working copy of every supported suite; weak ones are pruned from it below.
        Set<String> enabledCipherSuites = new LinkedHashSet<String>();
        Collections.addAll(enabledCipherSuites, supportedCipherSuites);
        Set<String> supportedAllowCiphers = new LinkedHashSet<String>();
        Collections.addAll(
                supportedAllowCiphers, supportedCipherSuites);
        // Explicitly allowed suites are first limited to supported ones, so the add-back pass can
        // never enable a suite the factory did not report.
        supportedAllowCiphers.retainAll(Arrays.asList(allowCiphers));

        // first pass: remove the known damaged (or unsafe) ciphers
        for (Iterator<String> itr = enabledCipherSuites.iterator();
        itr.hasNext();) {
            String cipher = itr.next();

            // Matching is a case-sensitive substring test on underscore-delimited tokens. The
            // else-if order only picks the log message, since every match is removed.
            if (cipher.contains("_anon_")) {
                itr.remove();
                LogUtil.logTrace(log, "default policy would disable anon ciphersuite "
                    + cipher);
            }
            else if (cipher.contains("_EXPORT_")
                    || cipher.contains("_EXPORT1024_")) {
                itr.remove();
                LogUtil.logTrace(log, "default policy would disable EXPORT ciphersuite "
                    + cipher);
            }
            else if (cipher.contains("_NULL_")) {
                itr.remove();
                LogUtil.logTrace(log, "default policy would disable NULL ciphersuite "
                    + cipher);
            }
            else if (cipher.contains("_DES_")) {
                // "_DES_" does not match "_3DES_", because a "3" precedes DES there, so 3DES needs
                // its own check.
                itr.remove();
                LogUtil.logTrace(log, "default policy would disable DES ciphersuite "
                    + cipher);
            }
            else if (cipher.contains("_3DES_")) {
                itr.remove();
                LogUtil.logTrace(log, "default policy would disable 3DES ciphersuite "
                    + cipher);
            }
            else if (cipher.contains("_DH_")) {
                // Only the exact "_DH_" token matches, so names such as TLS_DHE_RSA_... or
                // TLS_ECDH_... are not removed by this branch.
                itr.remove();
                LogUtil.logTrace(log, "default policy would disable DH (or DHE) ciphersuite "
                    + cipher);
            }
            else if (cipher.contains("_RC4_")) {
                itr.remove();
                LogUtil.logTrace(log, "default policy would disable RD4 ciphersuite "
                    + cipher);
            }
            else if (cipher.contains("_MD5")) {
                // No trailing underscore, because MD5 ends the suite name, as in ..._WITH_..._MD5.
                itr.remove();
                LogUtil.logTrace(log, "default policy would disable MD5 ciphersuite "
                    + cipher);
            }
        }

        // second pass: always add back explicitly enabled ciphers
        enabledCipherSuites.addAll(supportedAllowCiphers);

        // third pass: remove explictly disabled ciphers
        if (denyCiphers.length > 0) {
            // Runs after the add-back, so a deny entry wins over an allow entry. Re-added suites
            // sit at the end of the set, not in their supported position.
            enabledCipherSuites.removeAll(Arrays.asList(denyCiphers));
        }

        // May be empty if every supported suite was pruned or denied.
        return enabledCipherSuites.toArray(new String[0]);
    }


    /**
     * System properties are read once here; changing them later does not affect an existing
     * instance.
     */
    public SSLConfiguratorDefaultPolicy()
    {
        //
        // By default, we only allow TLSv1 and newer, unless the environment
        // config property changes this...
        //
        Set<String> allowProtos = new HashSet<String>();
        Collections.addAll(allowProtos, DEFAULT_ALLOW_PROTOS);

        Set<String> denyProtos = new HashSet<String>();
        Collections.addAll(denyProtos, DEFAULT_DENY_PROTOS);

        Set<String> allowCiphers = new HashSet<String>();
        Collections.addAll(allowCiphers, DEFAULT_ALLOW_CIPHERS);
        Set<String> denyCiphers = new HashSet<String>();
        Collections.addAll(denyCiphers, DEFAULT_DENY_CIPHERS);

        String protoString = System.getProperty(POLICY_PROTO_CONFIG_PROPERTY);
        // An unset property gives an empty list, leaving the defaults unchanged.
        List<String> protoConfig = split(protoString);
        // Entries apply in order, so a later entry overrides an earlier one: "-TLSv1,+TLSv1"
        // leaves TLSv1 allowed.
        for (String elem : protoConfig) {
            if (elem.startsWith("+")) {
                allowProtos.add(elem.substring(1));
                denyProtos.remove(elem.substring(1));
            }
            else if (elem.startsWith("-")) {
                denyProtos.add(elem.substring(1));
                allowProtos.remove(elem.substring(1));
            }
            else {
                // A bare name is the same as "+": "SSLv3" alone enables it.
                allowProtos.add(elem);
                denyProtos.remove(elem);
            }
        }

        // An empty allow list means no allow filtering at all. "-TLSv1.3,-TLSv1.2,-TLSv1.1,-TLSv1"
        // empties it, so every supported protocol except the denied ones is enabled.
        this.allowProtos = allowProtos.toArray(new String[0]);
        this.denyProtos = denyProtos.toArray(new String[0]);

        String cipherString =
            System.getProperty(POLICY_CIPHER_CONFIG_PROPERTY);
        List<String> cipherConfig = split(cipherString);
        for (String elem : cipherConfig) {
            if (elem.startsWith("+")) {
                allowCiphers.add(elem.substring(1));
                denyCiphers.remove(elem.substring(1));
            }
            else if (elem.startsWith("-")) {
                denyCiphers.add(elem.substring(1));
                allowCiphers.remove(elem.substring(1));
            }
            else {
                allowCiphers.add(elem);
                denyCiphers.remove(elem);
            }
        }

        // With the empty defaults, the add-back and deny passes change nothing unless the cipher
        // property is set.
        this.allowCiphers = allowCiphers.toArray(new String[0]);
        this.denyCiphers = denyCiphers.toArray(new String[0]);
    }



    /**
     * Remove whitespace around comma-separated elements, discarding
     * empty strings.
     *
     * @param value the comma-separated list; may be null or empty
     *
     * @return the value elements; never null
     */
    private List<String> split(String value)
    {
        // "a, ,b" gives [a, b]; null gives an empty list.
        List<String> result = new ArrayList<String>();
        if (value != null) {
            for (String token : value.split(",")) {
                token = token.trim();
                if (token.length() > 0) {
                    result.add(token);
                }
            }
        }
        return result;
    }


    private String[] allowProtos;
    private String[] denyProtos;

    /** this policy always removes this protocol for clients */
    private static final String SSLv2Hello = "SSLv2Hello";

    /** {@value #POLICY_PROTO_CONFIG_PROPERTY} */
    public static final String POLICY_PROTO_CONFIG_PROPERTY =
        "SSLConfiguratorDefaultPolicy.protoconfig";

    /**
     * This order does not affect the result, because retainAll keeps the order of the supported
     * list.
     */
    private static final String[] DEFAULT_ALLOW_PROTOS = {
        "TLSv1.3",
        "TLSv1.2",
        "TLSv1.1",
        "TLSv1",
    };

    private static final String[] DEFAULT_DENY_PROTOS = {
            "SSLv2",
            "SSLv3",
    };


    private String[] allowCiphers;
    private String[] denyCiphers;

    /** {@value #POLICY_CIPHER_CONFIG_PROPERTY} */
    public static final String POLICY_CIPHER_CONFIG_PROPERTY =
        "SSLConfiguratorDefaultPolicy.cipherconfig";

    private static final String[] DEFAULT_ALLOW_CIPHERS = {
    };

    private static final String[] DEFAULT_DENY_CIPHERS = {
    };

    private static final Logger log =
            Logger.getLogger(SSLConfiguratorDefaultPolicy.class);
}
