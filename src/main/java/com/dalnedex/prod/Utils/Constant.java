/*
 * Holds the REST endpoint URLs as static strings, each built by appending a path to base. base and
 * baseSocket come from the dalnedex.base and dalnedex.baseSocket system properties, with built-in
 * defaults when those are unset. The joining runs once, when the class is first initialized. After
 * that, setting the property or assigning base leaves every derived URL unchanged. Paths carry no
 * leading slash and rely on base ending in a slash.
 */
package com.dalnedex.prod.Utils;

public class Constant {
    /**
     * The default value ends with a slash, so base + "users" puts users directly after the version
     * segment. A property value without a trailing slash would glue the last segment of base onto
     * every path.
     */
    public static String base = System.getProperty("dalnedex.base", "https://api.marketplace.example/api/v1/");
    /**
     * Unlike base, this has no version path and no trailing slash, and no other field here is
     * built from it.
     */
    public static String baseSocket = System.getProperty("dalnedex.baseSocket", "https://api.marketplace.example");

    public static String registerLocal = base +"users";
    public static String loginLocal = base+"auth/local";
    public static String loginSocial = base+"auth/social";
    public static String forgotPassword = base+"auth/forgot";
    public static String refreshToken = base + "users/me/refreshToken";
    public static String addDevice = base + "devices";
    /**
     * Identical string to addDevice.
     */
    public static String deleteDevice = base + "devices";
    /////////////////////////////////////profile
    public static String changePassword = base + "users/id/password";
    /**
     * Same string as registerLocal; the two differ only by field name.
     */
    public static String updateCurrentProfile = base + "users";
    public static String getCurrentProfile = base + "users/me";
    /**
     * Segments such as userId, productId, imageId, objectName, objectId, sellerId and orderId are
     * literal text in these strings. No id is filled in here.
     */
    public static String getProfileById = base + "users/userId";
    public static String uploadUserAvatar = base + "users/avatar";
    //////////////////////////////////products
    public static String categoriesList = base + "categories";
    public static String createProduct = base + "products";
    public static String updateProduct = base + "products/productId";
    /**
     * Strings ending in ? or / stop where a query string or an id is to be appended;
     * searchProduct, for instance, is the search path with an empty query.
     */
    public static String searchProduct = base + "products/search?";
    public static String deleteProduct = base + "products/productId";
    /**
     * Already carries page and take parameters, both with empty values.
     */
    public static String relatedProduct = base+"products/productId/related?page=&take=";
    public static String uploadNewImages = base + "products/productId/images";
    public static String updateProductImageInfo = base + "products/productId/images/imageId";
    public static String deleteImage = base + "products/productId/images/imageId";
    public static String getImagesOfProduct = base + "products/productId/images";
    ///////////////////////////////reviews
    public static String createReview = base+"reviews";
    public static String checkReviewExists = base+"reviews/objectName/objectId/exists";
    public static String getListReviewOfAnObject = base+"reviews/objectName/objectId?";
    ///////////////////////////////systems
    public static String systemsConfigs = base+"systems/configs/frontend";
    //////////////////////////////order
    public static String createOrder = base + "orders";
    public static String getListOrder = base + "orders/search?";
    public static String getOrderDetail = base + "orders/";
    public static String createOrderTransaction = base + "orders/transactions";
    public static String checkHasOrder = base + "orders/sellers/sellerId/hasOrder";
    public static String updateOrderStatus = base + "orders/orderId/status";
    ///////////////////////////////subscription
    public static String createSubscription = base + "transactions";
    public static String getListPackages = base + "subscriptions?type=";
    public static String getSubscriptionDetail = base + "transactions/";
    public static String getListSubscription = base + "transactions?";
    ///////////////////////////////message
    public static String getListGroups = base + "messages/groups";
    public static String getMessagesGroup = base + "messages/groups/";
    public static String sendMessage = base + "messages";
    public static String createGroup = base + "messages/groups";
    ///////////////////////////////support
    public static String createTicket = base + "supports/tickets";
    public static String getListTickets = base + "supports/tickets/search?";
    public static String getTicketDetail = base + "supports/tickets/id";
    ///////////////////////////////notifications
    public static String getListNotification = base + "notifications?";
    public static String getNotificationDetail = base + "notifications/";
    public static String getCountUnread = base + "notifications/unread/count";
    public static String readNotification = base + "notifications/readId/read";
    public static String readAllNotification = base + "notifications/all/read";


}
