/*
 * Shows one product from a store's menu, lets the user pick a size, optional extras and removed
 * ingredients, and adds the configured product to that store's cart held by the NoQ application
 * object. onCreate reads the store, category and product from the intent and resolves the product
 * from noq, or for specials from the recommended products; when noq has none it fetches them with
 * AsyncJsonGetTask and carries on in onBackgroundTaskCompleted. showProduct fills the fixed views
 * and builds one group button per choice set, each backed by a Spinner or MultiSpinner whose
 * listeners write choices back into the shared product object. Each change recomputes the price
 * and refreshes the lists of chosen options and removed ingredients, while updateCart keeps the
 * cart button in step with noq.
 */
package au.com.mivonix.franchise;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import au.com.mivonix.franchise.webservices.AsyncJsonGetTask;
import au.com.mivonix.franchise.webservices.objects.AppOptionalExtra;
import au.com.mivonix.franchise.webservices.objects.AppProduct;
import au.com.mivonix.franchise.webservices.objects.AppRemovableIngredient;
import au.com.mivonix.franchise.webservices.objects.AppSize;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ProductActivity extends NoQMenu {
    private static final String TAG = "ProductActivity";
    /**
     * Request code passed to AsyncJsonGetTask and matched again in onBackgroundTaskCompleted to
     * recognise the recommended-products response.
     */
    private static final int REQUEST_CODE_GET_RECOMMENDED_PRODUCTS = 1;
    /**
     * Stay -1 only when the intent has no extras; Bundle.getInt returns 0 for a missing key when
     * extras exist.
     */
    private int productId = -1;
    private int storeId = -1;
    /**
     * The product being edited; every size, extra and removable listener mutates this object, and
     * the add button puts it into the cart.
     */
    AppProduct product;
    private String categoryName;
    private NoQ noq;
    /**
     * Set only when the sizes group name is tapped, so the size spinner's automatic selection
     * callback after setSelection does not change the default size.
     */
    private boolean selectingSize = false;
    private boolean selectingExtras = false;
    private boolean inhibitSpinner = true;
    /**
     * Keyed by a group's displayed name; the first onItemSelected callback for each group records
     * an entry and is otherwise ignored, so only later callbacks change extras.
     */
    private Map<CharSequence, String> firstRunForGroup = new HashMap<CharSequence, String>();
    Bundle bundle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "ProductActivity Created");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_product);

        // The application object holds the catalogue and the per-store carts used throughout this
        // screen.
        noq = (NoQ) getApplicationContext();


        Button myBackButton = (Button) findViewById(R.id.back);

        myBackButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();
            }
        });

        TextView viewDesc = (TextView) findViewById(R.id.viewDescription);
        viewDesc.setText("Product");

        if (getIntent().getExtras() != null) {
            bundle = getIntent().getExtras();
            productId = bundle.getInt("productId");
            storeId = bundle.getInt(EXTRA_STORE_ID);
            categoryName = bundle.getString(EXTRA_CATEGORY_NAME);
        }

        // Specials are picked by position in the store's recommended products rather than by
        // productId.
        if ("Specials".equals(categoryName) && getIntent().hasExtra(EXTRA_SPECIALS_NUM)) {
            AppProduct[] products = noq.getRecommendedProducts(storeId);
            // No cached list yet, so the product is shown only after the background task returns
            // and onBackgroundTaskCompleted calls showProduct.
            if (products == null) {
                List<NameValuePair> param = new ArrayList<NameValuePair>();
                param.add(new BasicNameValuePair("storeId", "" + storeId));
                new AsyncJsonGetTask(ProductActivity.this, REQUEST_CODE_GET_RECOMMENDED_PRODUCTS).execute(NoQ.GET_RECOMMENDED_PRODUCTS, param, AppProduct[].class);
            } else {
                // EXTRA_SPECIALS_NUM is the index into the recommended array, defaulting to 0 when
                // it cannot be read.
                product = AppProduct.copy(products[getIntent().getIntExtra(EXTRA_SPECIALS_NUM, 0)]);
                showProduct();
            }
        } else {
            product = AppProduct.copy(noq.getProductById(storeId, categoryName, productId));
            // With no product to show the activity closes at once instead of calling showProduct.
            if (product == null) {
                finish();
            } else {
                showProduct();
            }
        }
    }


    @Override
    public void onBackgroundTaskCompleted(int requestCode, Object responseObject) {
        switch (requestCode) {
            case REQUEST_CODE_GET_RECOMMENDED_PRODUCTS:
                AppProduct[] products = (AppProduct[]) responseObject;
                // Uses the same index as the cached path in onCreate, defaulting to 0.
                product = products[getIntent().getIntExtra(EXTRA_SPECIALS_NUM, 0)];
                showProduct();
                break;
            default:
                break;
        }
    }

    /**
     * Builds the whole screen from product, so it needs product set; it also registers the add and
     * cart listeners and creates the sizes, extras and removables groups in that order, which
     * fixes their place in the two rows.
     */
    private void showProduct() {
        ImageView productImage = (ImageView) findViewById(R.id.productImage);
        ImageLoader.getInstance().displayImage(product.getMainImageUrl(), productImage);
        showProductPrice();
        TextView productName = (TextView) findViewById(R.id.product_name);
        productName.setText(product.getName());
        productName.setPaintFlags(productName.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        productName.setTypeface(Typeface.createFromAsset(getAssets(), NoQ.FONT_GENERAL));
        TextView productDescription = (TextView) findViewById(R.id.product_description);
        productDescription.setText(product.getDescription());
        productDescription.setPaintFlags(productDescription.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        productDescription.setTypeface(Typeface.createFromAsset(getAssets(), NoQ.FONT_GENERAL));
        final TextView productSize = (TextView) findViewById(R.id.product_size);
        // Starts with the size Util.getDefaultSize picks; the size spinner listener later replaces
        // this text.
        productSize.setText(Util.getDefaultSize(product.getSizes()).getName());
        setFont(productSize, NoQ.FONT_GENERAL);
        updateCart();
        Button add = (Button) findViewById(R.id.button_add_product);
        final EditText editText = (EditText) findViewById(R.id.order_notes_field);

        add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Order notes are copied into the product only at add time, so edits after adding
                // affect the next add, not the item already in the cart.
                product.setOrderNotes(editText.getText().toString());
                noq.addToCart(storeId, product);
                updateCart();
                Animation shake = AnimationUtils.loadAnimation(ProductActivity.this, R.anim.shake);
                findViewById(R.id.cart_total).startAnimation(shake);
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(NoQ.VIBRATE_DURATION);
                // After the cart changes the cart total shakes, the phone vibrates and a
                // notification sound plays, as feedback that the item was added.
                playSound();
            }
        });

        // The cart button opens the order screen for the same store.
        findViewById(R.id.cart_total).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(ProductActivity.this, OrderActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt(EXTRA_STORE_ID, storeId);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // Sizes
        if (product.getSizes() != null && product.getSizes().length > 1) {
            // A size choice is offered only when there are at least two sizes; the layout is
            // inflated with no parent, so addChildView supplies its layout params.
            View groupLayout = LayoutInflater.from(this).inflate(R.layout.item_product_group, null);
            assert groupLayout != null;
            groupLayout.findViewById(R.id.textview_product_group_name).setBackgroundResource(R.drawable.btn_size);
            final TextView groupName = (TextView) groupLayout.findViewById(R.id.textview_product_group_name);
            groupName.setText(getResources().getString(R.string.sizes));
            setFont(groupName, NoQ.FONT_GENERAL);
            final Spinner sizeSpinner = (Spinner) groupLayout.findViewById(R.id.product_size_spin);
            addChildView(groupLayout);
            ArrayAdapter<AppSize> adapter = new ArrayAdapter<AppSize>(this, android.R.layout.simple_spinner_item, product.getSizes());
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            sizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Programmatic selections arrive with selectingSize false and are skipped; a
                    // user choice clears every isDefault flag, marks index i as default and
                    // recomputes the price from that size.
                    if (selectingSize) {
                        for (AppSize s : product.getSizes()) {
                            s.setIsDefault(false);
                        }
                        productSize.setText(product.getSizes()[i].getName());
                        product.getSizes()[i].setIsDefault(true);
                        // Reset so the next automatic callback is ignored again until the group
                        // name is tapped once more.
                        selectingSize = false;
                        showProductPrice();
                    }
                }

                public void onNothingSelected(AdapterView<?> adapterView) {
                    Log.i(TAG, "Nothing was selected");
                }
            });
            sizeSpinner.setAdapter(adapter);
            // Preselects the current default so the spinner matches the product, with no effect on
            // the product since selectingSize is still false.
            sizeSpinner.setSelection(Util.getDefaultSizePosition(product.getSizes()));

            groupName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectingSize = true;
                    // The group name acts as the button, opening the spinner's dropdown after
                    // arming selectingSize.
                    sizeSpinner.performClick();
                }
            });
        }

        // Optional extras grouping
        if (product.getOptionalExtras() != null && product.getOptionalExtras().length > 0) {
            // Extras with a group name get one button per group; extras without one are then
            // gathered into a single customize group in the second call.
            Map<String, AppOptionalExtra[]> productGroups = getProductGroups(product.getOptionalExtras(), false);

            showGroupsButton(productGroups);

            Map<String, AppOptionalExtra[]> extrasGroup = getProductGroups(product.getOptionalExtras(), true);
            showGroupsButton(extrasGroup);
        }

        //Creating row group "Removables"
        if (product.getRemovableIngredients() != null && product.getRemovableIngredients().length > 0) {
            // Removables always use a MultiSpinner, so several ingredients can be removed at once.
            boolean multiselect = true;
            final View groupLayout = LayoutInflater.from(this).inflate(R.layout.item_product_group, null);
            Field fieldName = null;
            try {
                // Looks up the drawable field by name and then resolves its name back to a
                // resource id through getIdentifier.
                fieldName = R.drawable.class.getField("btn_groups_removables");
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
            assert fieldName != null;
            int resID = getResources().getIdentifier(fieldName.getName(), "drawable", getPackageName());

            assert groupLayout != null;
            groupLayout.findViewById(R.id.textview_product_group_name).setBackgroundResource(resID);
            final TextView groupName = (TextView) groupLayout.findViewById(R.id.textview_product_group_name);
            groupName.setText("REMOVABLES");
            setFont(groupName, NoQ.FONT_GENERAL);

            final MultiSpinner spinner = (MultiSpinner) groupLayout.findViewById(R.id.product_multispinner);
            List<String> items = new ArrayList<String>();
            // A checked entry means the ingredient is kept, so selected is the inverse of
            // isRemoved; for example an ingredient already removed starts unchecked.
            final boolean[] selected = new boolean[product.getRemovableIngredients().length];
            for (int i = 0; i < product.getRemovableIngredients().length; i++) {
                items.add(product.getRemovableIngredients()[i].getName());
                selected[i] = !product.getRemovableIngredients()[i].isRemoved();
            }
            spinner.setItems(items, selected, "AHHH", new MultiSpinner.MultiSpinnerListener() {
                @Override
                public void onItemsSelected(boolean[] selected) {
                    for (int i = 0; i < selected.length; i++) {
                        // Writes the inverse back: unchecking index i marks that ingredient
                        // removed, checking it restores it.
                        product.getRemovableIngredients()[i].setRemoved(!selected[i]);
                    }
                }
            });
            addChildView(groupLayout);
            // Setting the adapter
            setRemovablesSpinner(spinner, product.getRemovableIngredients(), groupLayout, multiselect);
        }
    }

    /**
     * Adds one group button per map entry; the map is a HashMap, so the order of the buttons
     * follows its iteration order, not the order of the extras.
     */
    private void showGroupsButton(Map<String, AppOptionalExtra[]> productGroups) {
        for (Map.Entry<String, AppOptionalExtra[]> productGroup : productGroups.entrySet()) {
            boolean multiselect;
            final View groupLayout = LayoutInflater.from(this).inflate(R.layout.item_product_group, null);
            assert groupLayout != null;
            // A key equal to options, ignoring case, gets the options background, while any other
            // key gets the generic one.
            groupLayout.findViewById(R.id.textview_product_group_name).setBackgroundResource(getBackgroundResource(productGroup.getKey()));
            final TextView groupName = (TextView) groupLayout.findViewById(R.id.textview_product_group_name);
            groupName.setText(productGroup.getKey().toUpperCase());
            setFont(groupName, NoQ.FONT_GENERAL);
            // The first extra decides the mode for the whole group; a nonzero getMultiSelect makes
            // it a MultiSpinner with checkboxes, otherwise a single-choice Spinner.
            multiselect = productGroup.getValue()[0].getMultiSelect() != 0;
            Spinner spinner;

            //if is multiselection, so set MultiSpinner
            if (multiselect) {
                spinner = (MultiSpinner) groupLayout.findViewById(R.id.product_multispinner);
                List<String> items = new ArrayList<String>();
                int totalExtras = productGroup.getValue().length;
                final boolean[] selected = new boolean[totalExtras];
                for (int i = 0; i < totalExtras; i++) {
                    // Each entry shows the name and formatted price, and its checkbox starts from
                    // the extra's current isSelected state.
                    items.add(productGroup.getValue()[i].getName() + " - " + Util.formatCurrency(productGroup.getValue()[i].getPrice()));
                    selected[i] = productGroup.getValue()[i].isSelected();
                }
                ((MultiSpinner) spinner).setItems(items, selected, "AHHH", new MultiSpinner.MultiSpinnerListener() {
                    @Override
                    public void onItemsSelected(boolean[] selected) {
                        for (int i = 0; i < selected.length; i++) {
                            // Copies each checkbox state straight into the matching extra, by the
                            // same index used to build the items.
                            productGroup.getValue()[i].setSelected(selected[i]);
                        }
                    }
                });
            } else {
                spinner = (Spinner) groupLayout.findViewById(R.id.product_size_spin);
            }

            addChildView(groupLayout);
            // Setting the adapter
            setSpinner(spinner, productGroup.getValue(), groupName, multiselect);
        }
    }

    /**
     * Picks the group button background from the group name alone.
     */
    private int getBackgroundResource(String key) {
        return key.equalsIgnoreCase("options") ? R.drawable.btn_groups_options : R.drawable.btn_groups_others;
    }

    /**
     * Adds child view to product layout
     *
     * @param groupLayout view added
     */
    private void addChildView(View groupLayout) {
        // The first two group buttons go into row1 and every later one into row2, which is made
        // visible when first used.
        LinearLayout row1 = (LinearLayout) findViewById(R.id.product_groups_row1),
                row2 = (LinearLayout) findViewById(R.id.product_groups_row2);
        // Zero width with weight 1 shares each row's width equally among its buttons; the 10 pixel
        // side margins space them apart.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        params.setMargins(10, 0, 10, 0);
        groupLayout.setLayoutParams(params);

        if (row1.getChildCount() < 2) {
            row1.addView(groupLayout);
        } else {
            row2.setVisibility(View.VISIBLE);
            row2.addView(groupLayout);
        }

    }

    /**
     * Creates and configure the removables spinner
     *
     * @param spinner              spinner details
     * @param groupLayout          layout of the spinner
     */
    private void setRemovablesSpinner(final Spinner spinner, final AppRemovableIngredient[] removableIngredients, final View groupLayout, boolean multiselect) {
        // The ArrayAdapter gives the MultiSpinner the ingredient objects; the removed state itself
        // is changed by the MultiSpinner listener set earlier.
        ArrayAdapter<AppRemovableIngredient> adapter = new ArrayAdapter<AppRemovableIngredient>(this, android.R.layout.simple_spinner_item, removableIngredients);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
                // Recomputes the price and rebuilds the removed-ingredients list from every
                // ingredient's isRemoved flag, adding or removing one text row per ingredient.
                showProductPrice();

                if (product.getRemovableIngredients() != null) {
                    String selectedRemovables = "";
                    boolean noRemovables = true;
                    for (int j = 0; j < product.getRemovableIngredients().length; j++) {
                        if (product.getRemovableIngredients()[j].isRemoved()) {
                            selectedRemovables += product.getRemovableIngredients()[j].getName() + "\n";
                            noRemovables = false;
                        }
                        updateRemovablesListBox(product.getRemovableIngredients()[j], product.getRemovableIngredients()[j].isRemoved());
                    }
                    // The heading is hidden only when nothing is removed; updateRemovablesListBox
                    // shows it again once any ingredient is removed.
                    if (noRemovables) {
                        findViewById(R.id.product_text_removables).setVisibility(View.GONE);
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Tapping anywhere on the group opens the removables dropdown.
        groupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                spinner.performClick();
            }
        });
    }

    /**
     * Updates options layout if a given role was remove or selected
     * Creates a new TextView with the new information if selected
     * deletes the TextView if removed
     *
     * @param appOptionalExtra extra changed
     * @param selected         selected or removed
     */
    private void updateOptionsListBox(AppOptionalExtra appOptionalExtra, boolean selected) {
        // Rows are tagged with the extra's name, so the name both finds an existing row and
        // prevents a second row; two extras with the same name share one row.
        LinearLayout optionsLayout = (LinearLayout) findViewById(R.id.product_layout_option);
        View existingOption = optionsLayout.findViewWithTag(appOptionalExtra.getName());
        if (selected && existingOption == null) {
            findViewById(R.id.product_text_options).setVisibility(View.VISIBLE);
            TextView newOption = new TextView(this);
            newOption.setTextColor(getResources().getColor(R.color.almostblack));
            newOption.setText(appOptionalExtra.getName());
            newOption.setTag(appOptionalExtra.getName());
            optionsLayout.addView(newOption);
        } else if (!selected && existingOption != null) {
            optionsLayout.removeView(existingOption);
        }
    }

    private void setSpinner(final Spinner spinner, final AppOptionalExtra[] value, final TextView groupName, final boolean multiselect) {
        // Both single- and multi-select groups get this adapter and listener, so the price and
        // options list refresh after a change in either mode.
        final ArrayAdapter<AppOptionalExtra> adapter = new ArrayAdapter<AppOptionalExtra>(this, android.R.layout.simple_spinner_item, value);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Skips the first callback per group, which arrives when the adapter is first set,
                // so opening the screen neither changes selections nor rebuilds the options list.
                if (firstRunForGroup.get(groupName.getText()) == null) {
                    firstRunForGroup.put(groupName.getText(), "Dummy");
                } else {
                    //Unselectng the others exlusive options
                    if (!multiselect) {
                        // For a single-choice group the pick is exclusive: with items A, B, C and
                        // i equal to 1, A and C are cleared and only B is selected.
                        for (int k = 0; k < adapter.getCount(); k++) {
                            adapter.getItem(k).setSelected(false);
                        }
                        adapter.getItem(i).setSelected(true);
                    }
                    showProductPrice();
                    String selectedExtrasString = "";
                    boolean noExtras = true;
                    // Walks all optional extras of the product, not just this group, so the
                    // options list and its heading reflect every group's selections.
                    for (int j = 0; j < product.getOptionalExtras().length; j++) {
                        if (product.getOptionalExtras()[j].isSelected()) {
                            selectedExtrasString += product.getOptionalExtras()[j].getName() + "\n";
                            noExtras = false;
                        }
                        updateOptionsListBox(product.getOptionalExtras()[j], product.getOptionalExtras()[j].isSelected());
                    }
                    if (noExtras) {
                        findViewById(R.id.product_text_options).setVisibility(View.GONE);
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        groupName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens this group's dropdown when the group name is tapped.
                selectingExtras = true;
                spinner.performClick();
            }
        });
    }


    /**
     * Updates box of a given removable information and selection
     */
    private void updateRemovablesListBox(AppRemovableIngredient appRemovableIngredient, boolean removed) {
        // Mirrors updateOptionsListBox for removables: one row per removed ingredient, tagged by
        // its name, removed again once the ingredient is kept.
        LinearLayout optionsLayout = (LinearLayout) findViewById(R.id.product_layout_removables);
        View existingOption = optionsLayout.findViewWithTag(appRemovableIngredient.getName());
        if (removed && existingOption == null) {
            findViewById(R.id.product_text_removables).setVisibility(View.VISIBLE);
            TextView newOption = new TextView(this);
            newOption.setTextColor(getResources().getColor(R.color.almostblack));
            newOption.setText(appRemovableIngredient.getName());
            newOption.setTag(appRemovableIngredient.getName());
            optionsLayout.addView(newOption);
        } else if (!removed && existingOption != null) {
            optionsLayout.removeView(existingOption);
        }
    }

    /**
     * Loads the different product groups
     */
    private Map<String, AppOptionalExtra[]> getProductGroups(AppOptionalExtra[] optionalExtras, boolean extrasOnly) {
        // With extrasOnly false, extras are grouped under their own non-null group name; with
        // extrasOnly true, only extras without a group are collected under the customize label.
        // For example X in Options, Y with none and Z in Options give Options holding X and Z in
        // the first mode and the label holding Y in the second.
        Map<String, ArrayList<AppOptionalExtra>> productGroups = new HashMap<String, ArrayList<AppOptionalExtra>>();
        for (AppOptionalExtra optionalExtra : optionalExtras) {
            if (optionalExtra.getGroupName() != null && !extrasOnly) {
                if (!productGroups.containsKey(optionalExtra.getGroupName())) {
                    productGroups.put(optionalExtra.getGroupName(), new ArrayList<AppOptionalExtra>());
                }
                productGroups.get(optionalExtra.getGroupName()).add(optionalExtra);
            }
            if (extrasOnly && optionalExtra.getGroupName() == null) {
                if (!productGroups.containsKey(getResources().getString(R.string.customize_group_label))) {
                    productGroups.put(getResources().getString(R.string.customize_group_label), new ArrayList<AppOptionalExtra>());
                }
                productGroups.get(getResources().getString(R.string.customize_group_label)).add(optionalExtra);
            }
        }
        // Converts each list to an array in insertion order, so indexes in a group match the
        // spinner and MultiSpinner positions built from it.
        Map<String, AppOptionalExtra[]> productGroupsWithArray = new HashMap<String, AppOptionalExtra[]>();
        for (Map.Entry<String, ArrayList<AppOptionalExtra>> productGroup : productGroups.entrySet()) {
            ArrayList<AppOptionalExtra> value = productGroup.getValue();

            productGroupsWithArray.put(productGroup.getKey(), value.toArray(new AppOptionalExtra[value.size()]));
        }
        return productGroupsWithArray;
    }

    /**
     * Gets the selected size, add the selected extras and then
     * display the total price
     */
    private void showProductPrice() {
        TextView productPrice = (TextView) findViewById(R.id.product_price);
        setFont(productPrice, NoQ.FONT_GENERAL);
        // The price is the default size's price plus the price of each selected extra; removables
        // never change it. For example a size at 5.00 with a selected 1.50 extra and an unselected
        // 0.50 extra shows 6.50.
        float totalProductPriceIncludingAdditionals = Util.getDefaultSize(product.getSizes()).getPrice();
        if (product.getOptionalExtras() != null) {
            for (int i = 0; i < product.getOptionalExtras().length; i++) {
                if (product.getOptionalExtras()[i].isSelected())
                    totalProductPriceIncludingAdditionals += product.getOptionalExtras()[i].getPrice();
            }
        }
        productPrice.setText(Util.formatCurrency(totalProductPriceIncludingAdditionals));
    }

    /**
     * Makes the cart button visible if there is any consumable product
     */
    private void updateCart() {
        Button cart = (Button) findViewById(R.id.cart_total);
        // The cart button is hidden while this store's cart is missing or empty, otherwise it
        // shows the item count and total.
        if (noq.getCart(storeId) == null || noq.getCart(storeId).size() == 0) {
            cart.setVisibility(View.INVISIBLE);
        } else {
            TextView viewDesc = (TextView) findViewById(R.id.viewDescription);
            viewDesc.setEllipsize(TextUtils.TruncateAt.END);
            cart.setVisibility(View.VISIBLE);
            // Only the wording changes with the count: one item reads item, any other count reads
            // items, for example 3 items followed by the total on a second line.
            if (noq.getCart(storeId).size() == 1) {
                cart.setText(noq.getCart(storeId).size() + " item\n" + Util.formatCurrency((float) noq.getCartTotal(storeId)));
            } else {
                cart.setText(noq.getCart(storeId).size() + " items\n" + Util.formatCurrency((float) noq.getCartTotal(storeId)));

            }
        }
    }

    public void playSound() {

        // Plays the default notification sound on the alarm stream as feedback for adding to the
        // cart.
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        MediaPlayer mMediaPlayer = new MediaPlayer();
        try {
            mMediaPlayer.setDataSource(this, soundUri);
            final AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            int vol = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            // Sound plays only when the alarm volume is above zero and the ringer is neither
            // vibrate nor silent; otherwise the player is released at once without playing.
            if (vol != 0 && audioManager.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE && audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mMediaPlayer.setLooping(false);
                mMediaPlayer.prepare();
                // The player is released once the sound has played.
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                mMediaPlayer.start();
            } else {
                mMediaPlayer.release();
            }
        } catch (Exception e) {
            // Any failure while setting up or starting playback releases the player so it is not
            // left holding resources.
            mMediaPlayer.release();
            Log.e(TAG, e.getMessage(), e);
            e.printStackTrace();
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the cart button when the screen returns to the foreground, so it shows noq's
        // current cart for this store.
        updateCart();
    }
}
