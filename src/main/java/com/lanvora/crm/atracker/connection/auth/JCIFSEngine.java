/*
 * Implements HttpClient's NTLMEngine with the JCIFS NTLMSSP message classes. The first handshake
 * step builds a Type 1 negotiate message from the domain and workstation. The last step decodes
 * the server's Base64 Type 2 challenge and answers it with a Type 3 message built from the user's
 * credentials. Both messages are returned Base64-encoded.
 */
package com.lanvora.crm.atracker.connection.auth;

import java.io.IOException;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;

public class JCIFSEngine implements NTLMEngine {

    @Override
    public String generateType1Msg(String domain, String workstation) throws NTLMEngineException {
        Type1Message type1Message = new Type1Message(
                Type1Message.getDefaultFlags(), domain, workstation);
        return Base64.encode(type1Message.toByteArray());
    }

    @Override
    public String generateType3Msg(String username, String password, String domain, String workstation,
                                   String challenge) throws NTLMEngineException {
        Type2Message type2Message;
        try {
            // A challenge that cannot be decoded or parsed as a Type 2 message is rethrown as an
            // NTLMEngineException with the cause attached.
            type2Message = new Type2Message(Base64.decode(challenge));
        } catch (IOException e) {
            throw new NTLMEngineException("Invalid Type2 message", e);
        }

        // The trailing 0 is passed as the Type 3 flags argument.
        Type3Message type3Message = new Type3Message(type2Message, password,
                domain, username, workstation, 0);

        return Base64.encode(type3Message.toByteArray());
    }
}
