/*
 * Describes a data file for a dataset or project, using the file name, path and inline content
 * read from the file resource. The owning resource's identifier is supplied by the caller rather
 * than read from the graph.
 */
package world.data.dwt.dto;

import java.util.Map;

import org.apache.jena.rdf.model.Resource;

import world.data.dwt.DWT;
import world.data.dwt.DwtUtils;

public class ResourceDataFileDto extends ResourceFileDto {

    private final String path;
    private final String content;

    public ResourceDataFileDto(String fileName, String path, String content, ResourceIdentifier resourceIdentifier) {
        super(fileName, resourceIdentifier);
        this.path = path;
        this.content = content;
    }

    public String getPath() {
        return path;
    }
    public String getContent() {
        return content;
    }

    /**
     * resourceIdentifier is passed in unchanged. Only the three file properties are resolved here
     * through DwtUtils.stringValue with the context.
     */
    public static ResourceDataFileDto from(Resource file, Map<CharSequence, Object> context, ResourceIdentifier resourceIdentifier) {
        return new ResourceDataFileDto(
                DwtUtils.stringValue(file, DWT.filename, context),
                DwtUtils.stringValue(file, DWT.path, context),
                DwtUtils.stringValue(file, DWT.content, context),
                resourceIdentifier
        );
    }

}
