/*
 * Holds a saved query's title, language, text and owning resource as read from the graph. The
 * query id is the only mutable field. It starts as the resource's dcterms:identifier and can be
 * replaced through setQueryId. The language comes from the query's RDF type, and a query of
 * neither supported type stops construction.
 */
package world.data.dwt.dto;

import java.util.Map;
import java.util.Objects;

import org.apache.jena.rdf.model.Resource;
import org.apache.jena.vocabulary.DCTerms;
import org.apache.jena.vocabulary.RDF;

import world.data.dwt.DWT;
import world.data.dwt.DwtUtils;

public class ResourceQueryDto extends ResourceDto {

    private final String title;
    private final String language;
    private final String content;
    private final ResourceIdentifier resourceIdentifier;
    /**
     * Not final, so that a query id can be stored on the DTO after construction.
     */
    private String queryId;

    public ResourceQueryDto(String queryId,
                            String title,
                            String language,
                            String content,
                            ResourceIdentifier resourceIdentifier) {
        super("query");
        this.queryId = queryId;
        this.title = title;
        this.language = language;
        this.content = content;
        this.resourceIdentifier = resourceIdentifier;
    }

    public String getTitle() {
        return title;
    }

    public String getLanguage() {
        return language;
    }

    public String getContent() {
        return content;
    }

    public ResourceIdentifier getResourceIdentifier() {
        return resourceIdentifier;
    }

    public String getQueryId() {
        return queryId;
    }

    public void setQueryId(String queryId) {
        this.queryId = queryId;
    }

    @Override
    public String getFormattedIdentifier() {
        ResourceIdentifier resourceIdentifier = getResourceIdentifier();
        // The text always says "project", even when the owner is a dataset. For example, "Top
        // rows" on owner1/sales gives "Top rows" on project owner1/sales.
        return String.format("\"%s\" on project %s/%s", getTitle(), resourceIdentifier.getOwnerId(), resourceIdentifier.getIdentifier());
    }

    public static ResourceQueryDto from(Resource query, Map<CharSequence, Object> context) {
        // SPARQL wins when both types are present. If neither is present, requireNonNull throws a
        // NullPointerException with the message "Query type is unknown".
        String language = Objects.requireNonNull(query.hasProperty(RDF.type, DWT.SparqlQuery) ? "SPARQL" :
                query.hasProperty(RDF.type, DWT.SqlQuery) ? "SQL" :
                        null, "Query type is unknown");
        return new ResourceQueryDto(
            DwtUtils.stringValue(query, DCTerms.identifier, context),
            DwtUtils.stringValue(query, DCTerms.title, context),
            language,
            DwtUtils.stringValue(query, DWT.content, context),
            ResourceIdentifier.from(query.getPropertyResourceValue(DWT.owner), context)
        );
    }

}
