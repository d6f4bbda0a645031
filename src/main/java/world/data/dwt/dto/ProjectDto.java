/*
 * Holds the project fields read from a template graph resource. Each linked dataset is turned into
 * a small JSON object for the API. Like datasets, the owner id comes from the owner resource's
 * identifier, and visibility defaults to "PRIVATE". toResourceIdentifier exposes the owner/project
 * pair so that queries and files can point at this project.
 */
package world.data.dwt.dto;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.Statement;
import org.apache.jena.vocabulary.DCTerms;
import org.json.JSONObject;

import world.data.dwt.DWT;
import world.data.dwt.DwtUtils;

public class ProjectDto extends ResourceDto {

    private final String ownerId;
    private final String projectId;
    private final String title;
    private final String description;
    private final String visibility;
    /**
     * Each entry has an "id" key holding the linked dataset's identifier and an "owner" key
     * holding the identifier of that dataset's owner.
     */
    private final List<JSONObject> linkedDatasets;
    private final List<String> tags;

    public ProjectDto(String ownerId, String projectId, String title, String description, String visibility, List<JSONObject> linkedDatasets, List<String> tags) {
        super("project");
        this.ownerId = ownerId;
        this.projectId = projectId;
        this.title = title;
        this.description = description;
        this.visibility = visibility;
        this.linkedDatasets = linkedDatasets;
        this.tags = tags;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getVisibility() {
        return visibility;
    }

    public List<JSONObject> getLinkedDatasets() {
        return linkedDatasets;
    }

    public List<String> getTags() {
        return tags;
    }

    @Override
    public String getFormattedIdentifier() {
        // Example: owner "owner1" and project "report" give "owner1/report".
        return String.format("%s/%s", getOwnerId(), getProjectId());
    }

    public static ProjectDto from(Resource project, Map<CharSequence, Object> context) {
        return new ProjectDto(
                DwtUtils.stringValue(project.getPropertyResourceValue(DWT.owner), DCTerms.identifier, context),
                DwtUtils.stringValue(project, DCTerms.identifier, context),
                DwtUtils.stringValue(project, DCTerms.title, context),
                DwtUtils.stringValue(project, DCTerms.description, context),
                Optional.ofNullable(DwtUtils.stringValue(project, DWT.visibility, context)).orElse("PRIVATE"),
                project.listProperties(DWT.linkedDataset).toList().stream()
                        .map(Statement::getObject)
                        .map(RDFNode::asResource)
                        .map(linkedDataset -> new JSONObject()
                                .put("id", DwtUtils.stringValue(linkedDataset, DCTerms.identifier, context))
                                .put("owner", DwtUtils.stringValue(linkedDataset.getPropertyResourceValue(DWT.owner), DCTerms.identifier, context))
                        )
                        .collect(Collectors.toList()),
                DwtUtils.getStringList(project, DWT.tag, context)
        );
    }

    @Override
    public ResourceIdentifier toResourceIdentifier() {
        // Used when a query or file names this project as its owning resource.
        return new ResourceIdentifier(ownerId, projectId);
    }

}
