/** Stand-in for the map SDK's Style: a style URL with its sources and its layers in drawing order. */
package com.mapbox.mapboxsdk.maps;

import com.mapbox.mapboxsdk.style.layers.CannotAddLayerException;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Style {

    /**
     * The layers every loaded style starts with, bottom first, so overlays can be placed above one.
     */
    private static final String[] BASE_LAYER_IDS = {"background", "land", "water", "road", "building",
            "road-label", "place-label"};

    private final String uri;
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final List<Layer> layers = new ArrayList<>();

    Style(String uri) {
        this.uri = uri;
        for (String id : BASE_LAYER_IDS) {
            layers.add(new Layer(id) { });
        }
    }

    public String getUri() {
        return uri;
    }

    public void addSource(Source source) {
        sources.put(source.getId(), source);
    }

    public Source getSource(String id) {
        return sources.get(id);
    }

    /**
     * Inserts the layer right above the named one.
     *
     * @throws CannotAddLayerException when the style has no layer with that id
     */
    public void addLayerAbove(Layer layer, String above) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).getId().equals(above)) {
                layers.add(i + 1, layer);
                return;
            }
        }
        throw new CannotAddLayerException("Could not add layer " + layer.getId() + ": no layer " + above);
    }

    public Layer getLayer(String id) {
        for (Layer layer : layers) {
            if (layer.getId().equals(id)) {
                return layer;
            }
        }
        return null;
    }

    /**
     * @return the layers, bottom first
     */
    public List<Layer> getLayers() {
        return new ArrayList<>(layers);
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }
}
