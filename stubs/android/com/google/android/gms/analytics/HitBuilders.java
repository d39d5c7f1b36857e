// Stand-in for Google Analytics' HitBuilders: builds a hit as a plain map of parameters; the
// products and product action given are kept on the builder.
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HitBuilders {

    public static class HitBuilder<T extends HitBuilder> {

        private final Map<String, String> params = new HashMap<>();
        private final List<Product> products = new ArrayList<>();
        private ProductAction productAction;

        protected void set(String name, String value) {
            params.put(name, value);
        }

        @SuppressWarnings("unchecked")
        public T addProduct(Product product) {
            products.add(product);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T setProductAction(ProductAction action) {
            productAction = action;
            return (T) this;
        }

        /**
         * Returns only the set parameters in this stub; the added products and the product action
         * stay out of the map, while the library's build() writes them into it.
         */
        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {

        public ScreenViewBuilder() {
            set("t", "screenview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {

        public EventBuilder() {
            set("t", "event");
        }

        public EventBuilder setCategory(String category) {
            set("ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            set("ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            set("el", label);
            return this;
        }
    }
}
