package billing;

/**
 * A product as the store describes it. It is valid once the store gave it a title and a price.
 */
public class ProductInfo {
    private String sku;
    private String title;
    private String price;
    private String description;

    public ProductInfo(String sku, String title, String price, String description) {
        this.sku = sku;
        this.title = title;
        this.price = price;
        this.description = description;
    }

    /**
     * The description may be empty; the "" defaults in getProductInfo make an unstored product
     * fail this check.
     */
    public boolean isValid() {
        return title != null && !title.isEmpty() && price != null && !price.isEmpty();
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // The description is left out.
        return "ProductInfo{" + sku + ", " + title + ", " + price + "}";
    }
}
