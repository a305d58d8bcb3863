/*
 * Gives HttpClient a new NTLMScheme backed by a new JCIFSEngine each time a scheme is requested;
 * the params argument is ignored.
 */
package com.lanvora.crm.atracker.connection.auth;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.params.HttpParams;

public class NTLMSchemeFactory implements AuthSchemeFactory {

    @Override
    public AuthScheme newInstance(HttpParams params) {
        return new NTLMScheme(new JCIFSEngine());
    }
}
