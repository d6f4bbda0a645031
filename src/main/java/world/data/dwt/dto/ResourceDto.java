/*
 * Base for all DTOs. It fixes a type label that is used in console messages and requires a display
 * identifier.
 */
package world.data.dwt.dto;

public abstract class ResourceDto {

    protected final String type;
    protected ResourceDto(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public abstract String getFormattedIdentifier();

    /**
     * Throws unless overridden. Here only DatasetDto and ProjectDto override it.
     */
    public ResourceIdentifier toResourceIdentifier() {
        throw new UnsupportedOperationException();
    }

}
