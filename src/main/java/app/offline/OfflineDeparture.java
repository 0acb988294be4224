/*
 * Holds one offline departure entry: a numeric id, a type code that is turned into a transport
 * mode name at construction, a color string, a name, a direction and stops text. The mode name
 * from typeFromId then drives getIconRes, which maps it to a drawable, while getColor passes the
 * stored color text to DataLoader.parse.
 */
package app.offline;

import com.drarenor.transitworld.parisp.R;

public class OfflineDeparture {

    private int id;

    private byte typeId;

    private String type;

    private String color;

    private String name;

    private String dir;

    private String stops;

    public OfflineDeparture(int id, byte typeId, String color, String name, String dir, String stops) {
        this.id = id;
        this.typeId = typeId;
        // The mode name is computed once here from typeId, so typeId must be assigned first; later
        // changes would not update it.
        this.type = typeFromId();
        this.color = color;
        this.name = name;
        this.dir = dir;
        this.stops = stops;
    }

    /**
     * Leaves every field at its default, so type stays null with this constructor.
     */
    public OfflineDeparture() {
        super();
    }

    public int getColor() {
        return loader.DataLoader.parse(color);
    }

    /**
     * Checks upper bounds in ascending order and returns the first that typeId falls under, e.g. 5
     * fails <2 and passes <9, giving "Tram". Because byte is signed, negative codes land in
     * "Subway", and 112 to 127 give "Flight".
     */
    public String typeFromId() {
        if (typeId<2) return "Subway";
        if (typeId<9) return "Tram";
        if (typeId<18) return "Railway";
        if (typeId<28) return "Suburban";
        if (typeId<34) return "Urban";
        if (typeId<57) return "Ferry";
        if (typeId<85) return "Bus";
        if (typeId<99) return "Funicular";
        if (typeId<112) return "Taxi";
        return "Flight";
    }

    /**
     * Names without their own case, including "Suburban", take the default branch and get the
     * subway icon; "Urban" shares the railway icon.
     */
    public int getIconRes() {
        switch (type) {
            case "Subway":
            default: return R.drawable.ic_subway;
            case "Tram": return R.drawable.ic_tram;
            case "Urban":
            case "Railway": return R.drawable.ic_underground;
            case "Ferry": return R.drawable.ic_ferry;
            case "Bus": return R.drawable.ic_bus;
            case "Funicular": return R.drawable.ic_funicular;
            case "Taxi": return R.drawable.ic_taxi;
            case "Flight": return R.drawable.ic_flight;
        }
    }

    public String getDir() {
        // A null direction is returned as an empty string.
        return dir==null ? "" : dir;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("OfflineDeparture{");
        sb.append("id=").append(id);
        sb.append(", type=").append(type);
        sb.append(", color=").append(color);
        sb.append(", name='").append(name).append('\'');
        sb.append(", dir='").append(dir).append('\'');
        sb.append(", stops='").append(stops).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
