/*
 * Carries a user agent's identifier, read from the resource's dcterms:identifier, as the owner id
 * of a "user" resource.
 */
package world.data.dwt.dto;

import java.util.Map;

import org.apache.jena.rdf.model.Resource;
import org.apache.jena.vocabulary.DCTerms;

import world.data.dwt.DwtUtils;

public class AgentDto extends ResourceDto {

    private String ownerId;

    public AgentDto(String ownerId) {
        super("user");
        this.ownerId = ownerId;
    }

    @Override
    public String getFormattedIdentifier() {
        // Unlike datasets and projects, the formatted identifier is the bare owner id, with no
        // slash-separated second part.
        return ownerId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public static AgentDto from(Resource agent, Map<CharSequence, Object> context) {
        return new AgentDto(DwtUtils.stringValue(agent, DCTerms.identifier, context));
    }

}
