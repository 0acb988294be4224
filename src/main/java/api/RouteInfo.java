package api;

/**
 * A transit route as the server names it: type is the mode ("Subway", "Bus", ...) and color a
 * "#RRGGBB" string.
 */
public class RouteInfo {
    private int id;
    private String name;
    private String type;
    /**
     * A "#RRGGBB" string such as "#FF0000", the form Color.parseColor accepts.
     */
    private String color;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getColor() {
        return color;
    }
}
