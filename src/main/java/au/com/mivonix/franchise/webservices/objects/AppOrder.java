/*
 * Holds one order: its ids, status, dates as plain strings, money amounts as floats, delivery
 * details and line items. Callers read getStoreId to find the order's store and getId as a stable
 * row id. Except for Origin, every field has a plain getter and setter with no checks, so any
 * value, null included, is stored as given. Origin is fixed when the object is built, from
 * NoQ.ORIGIN parsed as an int, and has no setter.
 */
package au.com.mivonix.franchise.webservices.objects;

import au.com.mivonix.franchise.NoQ;

public class AppOrder {

    /**
     * Order id; the orders list adapter returns it as the item id.
     */
    private int Id;
    /**
     * Id of the store the order belongs to, used to look that store up for display.
     */
    private int StoreId;
    private String RequestId;
    private String Status;
    private String StatusDescription;
    private String CustomerName;
    /**
     * Kept as text; nothing here parses or checks the date format.
     */
    private String DateOrdered;
    private String DateDue;
    /**
     * GstAmount, Amount and RefundedAmount are stored as given; nothing here derives one from
     * another.
     */
    private float GstAmount;
    private float Amount;
    private float RefundedAmount;
    private String Description;
    /**
     * When false, the delivery address fields below may be left unset.
     */
    private boolean IsDelivery;
    private String DeliveryAddress;
    private String DeliverySuburb;
    private String DeliveryPostcode;
    private String DeliveryState;
    private boolean DeliverySaveAddress;
    private String ContactPhone;
    private float DeliveryCharge;
    private boolean IsDeleted;
    /**
     * Null until setItems is called, so code reading the items must handle a missing array.
     */
    private AppOrderItem[] Items;
    /**
     * Parsed when each instance is created; a non-integer NoQ.ORIGIN makes construction throw
     * NumberFormatException.
     */
    private int Origin = Integer.parseInt(NoQ.ORIGIN);

    /**
     * The only field named in lower case; its setter and getter follow the same pattern as the
     * rest.
     */
    private String type;
    /**
     * Starts false, so an order reports no coupon unless a setter says otherwise.
     */
    private boolean HasDiscountCoupon=false;

    public boolean isHasDiscountCoupon() {
        return HasDiscountCoupon;
    }

    public void setHasDiscountCoupon(boolean hasDiscountCoupon) {
        HasDiscountCoupon = hasDiscountCoupon;
    }

    public String getContactPhone() {
        return ContactPhone;
    }

    public void setContactPhone(String contactPhone) {
        ContactPhone = contactPhone;
    }

    public String getDeliveryAddress() {
        return DeliveryAddress;
    }

    public void setDeliveryAddress(String deliveryAddress) {
        DeliveryAddress = deliveryAddress;
    }

    public String getDeliverySuburb() {
        return DeliverySuburb;
    }

    public void setDeliverySuburb(String deliverySuburb) {
        DeliverySuburb = deliverySuburb;
    }

    public String getDeliveryPostcode() {
        return DeliveryPostcode;
    }

    public void setDeliveryPostcode(String deliveryPostcode) {
        DeliveryPostcode = deliveryPostcode;
    }

    public String getDeliveryState() {
        return DeliveryState;
    }

    public void setDeliveryState(String deliveryState) {
        DeliveryState = deliveryState;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public int getStoreId() {
        return StoreId;
    }

    public void setStoreId(int storeId) {
        StoreId = storeId;
    }

    public String getRequestId() {
        return RequestId;
    }

    public void setRequestId(String requestId) {
        RequestId = requestId;
    }

    public String getStatus() {
        return Status;
    }

    public void setStatus(String status) {
        Status = status;
    }

    public String getStatusDescription() {
        return StatusDescription;
    }

    public void setStatusDescription(String statusDescription) {
        StatusDescription = statusDescription;
    }

    public String getCustomerName() {
        return CustomerName;
    }

    public void setCustomerName(String customerName) {
        CustomerName = customerName;
    }

    public String getDateOrdered() {
        return DateOrdered;
    }

    public void setDateOrdered(String dateOrdered) {
        DateOrdered = dateOrdered;
    }

    public String getDateDue() {
        return DateDue;
    }

    public void setDateDue(String dateDue) {
        DateDue = dateDue;
    }

    public float getGstAmount() {
        return GstAmount;
    }

    public void setGstAmount(float gstAmount) {
        GstAmount = gstAmount;
    }

    public float getAmount() {
        return Amount;
    }

    public void setAmount(float amount) {
        Amount = amount;
    }

    public float getRefundedAmount() {
        return RefundedAmount;
    }

    public void setRefundedAmount(float refundedAmount) {
        RefundedAmount = refundedAmount;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public boolean isIsDelivery() {
        return IsDelivery;
    }

    public void setIsDelivery(boolean isDelivery) {
        IsDelivery = isDelivery;
    }

    public boolean isDeliverySaveAddress() {
        return DeliverySaveAddress;
    }

    public void setDeliverySaveAddress(boolean deliverySaveAddress) {
        DeliverySaveAddress = deliverySaveAddress;
    }

    public float getDeliveryCharge() {
        return DeliveryCharge;
    }

    public void setDeliveryCharge(float deliveryCharge) {
        DeliveryCharge = deliveryCharge;
    }

    public boolean isIsDeleted() {
        return IsDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        IsDeleted = isDeleted;
    }

    /**
     * Returns the stored array itself, so changing its elements changes this order.
     */
    public AppOrderItem[] getItems() {
        return Items;
    }

    /**
     * Keeps the caller's array reference without copying it.
     */
    public void setItems(AppOrderItem[] items) {
        Items = items;
    }

    /**
     * Read-only: the value is always the one parsed from NoQ.ORIGIN at construction.
     */
    public int getOrigin() {
        return Origin;
    }


}
