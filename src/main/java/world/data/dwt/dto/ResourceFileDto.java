/*
 * Describes a file by its name and the owner/identifier pair of the resource that holds it, under
 * the type label "file".
 */
package world.data.dwt.dto;

public class ResourceFileDto extends ResourceDto {

    private final String fileName;
    private final ResourceIdentifier owningResourceIdentifier;

    public ResourceFileDto(String fileName, ResourceIdentifier owningResourceIdentifier) {
        super("file");
        this.fileName = fileName;
        this.owningResourceIdentifier = owningResourceIdentifier;
    }

    public String getFileName() {
        return fileName;
    }

    public ResourceIdentifier getOwningResourceIdentifier() {
        return owningResourceIdentifier;
    }

    @Override
    public String getFormattedIdentifier() {
        // Wraps the name in double quotes for messages. For example, data.csv is shown as
        // "data.csv" including the quotes.
        return String.format("\"%s\"", fileName);
    }

}
