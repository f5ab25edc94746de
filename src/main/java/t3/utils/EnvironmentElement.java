package t3.utils;

/**
 * A name the editor can offer for completion, such as a field key, with its kind and a description.
 */
public class EnvironmentElement {

    private final String name;
    private final String type;
    private final String description;

    public EnvironmentElement(String name, String type, String description) {
        this.name = name;
        this.type = type;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return name;
    }
}
