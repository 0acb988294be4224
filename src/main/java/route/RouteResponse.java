/*
 * Carries the routes the server found for one planning request.
 */
package route;

import java.util.List;

public class RouteResponse {
    private List<RouteItem> routes;

    public List<RouteItem> getRoutes() {
        return routes;
    }
}
