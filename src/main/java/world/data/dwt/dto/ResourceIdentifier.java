/*
 * Pairs an owner id with a resource identifier, which together locate a dataset or project. from
 * reads both values from a graph resource, taking the owner id from the resource linked by
 * DWT.owner.
 */
package world.data.dwt.dto;

import java.util.Map;

import org.apache.jena.rdf.model.Resource;
import org.apache.jena.vocabulary.DCTerms;

import world.data.dwt.DWT;
import world.data.dwt.DwtUtils;

public class ResourceIdentifier {

    private final String ownerId;
    private final String identifier;

    public ResourceIdentifier(String ownerId, String identifier) {
        this.ownerId = ownerId;
        this.identifier = identifier;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getFormattedIdentifier() {
        // Example: owner "owner1" with identifier "sales" gives "owner1/sales".
        return String.format("%s/%s", getOwnerId(), getIdentifier());
    }

    /**
     * The resource passed in must itself carry a DWT.owner link. The owner id comes from that
     * linked resource's dcterms:identifier.
     */
    public static ResourceIdentifier from(Resource resource, Map<CharSequence, Object> context) {
        return new ResourceIdentifier(
                DwtUtils.stringValue(resource.getPropertyResourceValue(DWT.owner), DCTerms.identifier, context),
                DwtUtils.stringValue(resource, DCTerms.identifier, context)
        );
    }

}
