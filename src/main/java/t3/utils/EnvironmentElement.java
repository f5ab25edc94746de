package t3.utils;

/**
 * A name the editor can offer for completion, such as a field key, with a description.
 */
public class EnvironmentElement {

    private final String name;
    private final String description;

    public EnvironmentElement(String name, String type, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // Gives only the name, so a list showing the element shows no description.
        return name;
    }
}
