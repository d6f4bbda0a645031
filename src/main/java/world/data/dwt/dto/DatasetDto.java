/*
 * Holds the dataset fields read from a template graph resource for create and update requests.
 * from resolves each property through DwtUtils.stringValue with the template context. The owner id
 * comes from the owner resource's own identifier. Visibility falls back to "PRIVATE".
 */
package world.data.dwt.dto;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.jena.rdf.model.Resource;
import org.apache.jena.vocabulary.DCTerms;

import world.data.dwt.DWT;
import world.data.dwt.DwtUtils;

public class DatasetDto extends ResourceDto {

    /**
     * Taken from the dcterms:identifier of the resource linked by DWT.owner, not from the dataset
     * itself.
     */
    private final String ownerId;
    private final String datasetId;
    private final String title;
    private final String description;
    /**
     * Never null when built by from, because a missing value becomes "PRIVATE".
     */
    private final String visibility;
    private final String summary;
    private final String autoSyncInterval;
    /**
     * Filled from every DWT.tag value through DwtUtils.getStringList.
     */
    private final List<String> tags;

    public DatasetDto(String ownerId,
                      String datasetId,
                      String title,
                      String description,
                      String visibility,
                      String summary,
                      String autoSyncInterval,
                      List<String> tags) {
        super("dataset");
        this.ownerId = ownerId;
        this.datasetId = datasetId;
        this.title = title;
        this.description = description;
        this.visibility = visibility;
        this.summary = summary;
        this.autoSyncInterval = autoSyncInterval;
        this.tags = tags;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getDatasetId() {
        return datasetId;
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

    public String getSummary() {
        return summary;
    }

    public String getAutoSyncInterval() {
        return autoSyncInterval;
    }

    public List<String> getTags() {
        return tags;
    }

    @Override
    public String getFormattedIdentifier() {
        // Example: owner "owner1" and dataset "sales" give "owner1/sales".
        return String.format("%s/%s", getOwnerId(), getDatasetId());
    }

    public static DatasetDto from(Resource dataset, Map<CharSequence, Object> context) {
        return new DatasetDto(
                DwtUtils.stringValue(dataset.getPropertyResourceValue(DWT.owner), DCTerms.identifier, context),
                DwtUtils.stringValue(dataset, DCTerms.identifier, context),
                DwtUtils.stringValue(dataset, DCTerms.title, context),
                DwtUtils.stringValue(dataset, DCTerms.description, context),
                Optional.ofNullable(DwtUtils.stringValue(dataset, DWT.visibility, context)).orElse("PRIVATE"),
                DwtUtils.stringValue(dataset, DWT.summary, context),
                DwtUtils.stringValue(dataset, DWT.autoSyncInterval, context),
                DwtUtils.getStringList(dataset, DWT.tag, context)
        );
    }

    @Override
    public ResourceIdentifier toResourceIdentifier() {
        // Gives the same owner/dataset pair that other DTOs use to point at this dataset as their
        // owner.
        return new ResourceIdentifier(ownerId, datasetId);
    }

}
