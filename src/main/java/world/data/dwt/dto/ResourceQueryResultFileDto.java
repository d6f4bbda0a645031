/*
 * Describes a file made from a saved query's results. It records the file name, the source query's
 * id, any identifier the file already has, and the owner/identifier pair of the resource that
 * holds it.
 */
package world.data.dwt.dto;

import java.util.Map;

import org.apache.jena.rdf.model.Resource;
import org.apache.jena.vocabulary.DCTerms;

import world.data.dwt.DWT;
import world.data.dwt.DwtUtils;

public class ResourceQueryResultFileDto extends ResourceFileDto {

    private final String queryId;
    /**
     * Read from the file's own dcterms:identifier. It can be absent when the file is still to be
     * created.
     */
    private final String existingIdentifier;

    public ResourceQueryResultFileDto(String fileName, String queryId, String existingIdentifier, ResourceIdentifier owningResourceDto) {
        super(fileName, owningResourceDto);
        this.queryId = queryId;
        this.existingIdentifier = existingIdentifier;
    }

    public String getQueryId() {
        return queryId;
    }

    public String getExistingIdentifier() {
        return existingIdentifier;
    }

    public static ResourceQueryResultFileDto from(Resource file, Map<CharSequence, Object> context) {
        // The query's id is read from the resource linked by DWT.query, not from the file itself.
        Resource sourceQuery = file.getPropertyResourceValue(DWT.query);
        String queryId = DwtUtils.stringValue(sourceQuery, DCTerms.identifier, context);
        return new ResourceQueryResultFileDto(
                DwtUtils.stringValue(file, DWT.filename, context),
                queryId,
                DwtUtils.stringValue(file, DCTerms.identifier, context),
                DatasetDto.from(file.getPropertyResourceValue(DWT.owner), context).toResourceIdentifier()
        );
    }

}
