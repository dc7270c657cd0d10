/**
 * Part of the stand-in for the app's API server: a fixed grid of square tiles `scale` degrees wide.
 * Cell (i, j) holds longitudes [i*scale, (i+1)*scale) and latitudes [j*scale, (j+1)*scale). A tile's
 * uuid is "tile_<scale>_<i>_<j>", so a search can find its cell again from the uuid alone.
 */
package apiserver;

import com.google.gson.JsonObject;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

final class TileGrid {
    private static final GeometryFactory GEOMETRY_FACTORY = new GeometryFactory();

    private TileGrid() {
    }

    /**
     * The tiles whose inside the area overlaps; a tile that only shares an edge with it is left out.
     * Each is {"uuid": ...}.
     */
    static List<JsonObject> tilesFor(Geometry area, double scale) {
        Envelope bounds = area.getEnvelopeInternal();
        List<JsonObject> tiles = new ArrayList<>();
        for (long i = cell(bounds.getMinX(), scale); i <= cell(bounds.getMaxX(), scale); i++) {
            for (long j = cell(bounds.getMinY(), scale); j <= cell(bounds.getMaxY(), scale); j++) {
                Geometry tile = GEOMETRY_FACTORY.toGeometry(new Envelope(
                        edge(i, scale), edge(i + 1, scale), edge(j, scale), edge(j + 1, scale)));
                if (tile.intersects(area) && !tile.touches(area)) {
                    JsonObject json = new JsonObject();
                    json.addProperty("uuid", uuid(scale, i, j));
                    tiles.add(json);
                }
            }
        }
        return tiles;
    }

    /**
     * True when the point lies in the tile named by a uuid from tilesFor.
     */
    static boolean contains(String uuid, double longitude, double latitude) {
        String[] parts = uuid.split("_");
        double scale = Double.parseDouble(parts[1]);
        return cell(longitude, scale) == Long.parseLong(parts[2])
                && cell(latitude, scale) == Long.parseLong(parts[3]);
    }

    /**
     * floor(degrees / scale), worked in decimal so a value on a grid line falls in the cell it starts.
     */
    private static long cell(double degrees, double scale) {
        return BigDecimal.valueOf(degrees).divide(BigDecimal.valueOf(scale), 0, RoundingMode.FLOOR).longValueExact();
    }

    private static double edge(long index, double scale) {
        return BigDecimal.valueOf(scale).multiply(BigDecimal.valueOf(index)).doubleValue();
    }

    private static String uuid(double scale, long i, long j) {
        return "tile_" + BigDecimal.valueOf(scale).stripTrailingZeros().toPlainString() + "_" + i + "_" + j;
    }
}
