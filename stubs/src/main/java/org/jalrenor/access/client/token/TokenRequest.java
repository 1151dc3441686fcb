// Stand-in for the maker's access client library (not served by any registry): the token request
// the client hands to its TokenProvider.
package org.jalrenor.access.client.token;

import java.util.List;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class TokenRequest {
    long expiresIn;
    List<String> audience;
    String subject;
    String issuer;
    boolean refreshable;
    List<String> scopes;
}
