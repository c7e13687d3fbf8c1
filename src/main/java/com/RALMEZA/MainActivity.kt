/*
 * Builds the main screen: a drawer and toolbar whose menu items, colors and header logo come from
 * a JSON response requested at startup, plus a Firebase Remote Config check that can open an
 * update dialog. onCreate inflates the layout and sends the request. The success callback turns
 * drawer items visible and titles them, recolors the bars, header and item states, and only then
 * starts the Remote Config fetch. That fetch's listener builds the dialog from the update fields
 * read out of the same response. The navigation setup after the request call binds the drawer
 * items to the nav graph, and onSupportNavigateUp reuses the same AppBarConfiguration.
 */
package com.RALMEZA

import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController

import com.RALMEZA.qwerty.databinding.ActivityMainBinding
import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.android.gms.tasks.Task
import com.google.android.material.navigation.NavigationView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

import java.util.Random

/**
 * Single activity hosting the drawer, the toolbar with its refresh button, and the nav host
 * fragment that the drawer items navigate within.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Assigned at the end of onCreate and read again by onSupportNavigateUp, so both use the same
     * set of top-level destinations and the same drawer.
     */
    private lateinit var appBarConfiguration: AppBarConfiguration
    /**
     * View binding for activity_main, assigned before the LOGOUT check so the content view is set
     * even when the activity finishes at once.
     */
    private lateinit var binding: ActivityMainBinding
    /**
     * Reads the installed package's version code through the PackageManager call each SDK level
     * offers and returns it as decimal text. From Android 13 it uses the PackageInfoFlags
     * overload, from Android 9 the int-flag overload with longVersionCode, which also carries
     * versionCodeMajor in its high 32 bits, and below that the int versionCode. The caller
     * converts the text back with toInt, so a value beyond Int range makes that conversion throw
     * NumberFormatException.
     */
    private fun getCurrentVersionCode(): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0)).longVersionCode.toString()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, 0).longVersionCode.toString()
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, 0).versionCode.toString()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A LOGOUT extra ends the activity before the request and navigation setup below.
        if(intent.getBooleanExtra("LOGOUT",false)){
            finish()
            return
        }

        // Sends a GET to API.url with API.token as a bearer token and API.branchId and
        // API.currencyId as headers. Everything that depends on the reply, including the Remote
        // Config check, runs inside the responseJson callback, whose result is either Success or
        // Failure.
        API.url
                .httpGet()
                .authentication()
                .bearer(API.token)
                .header(mapOf( "branchId" to API.branchId , "currencyId" to API.currencyId))
                .responseJson { request, response, result ->
                    when (result) {
                        is Result.Success -> {
                            // Each getJSONObject or getJSONArray call throws JSONException when
                            // its key is missing or holds another type, so the reply must contain
                            // data.menu, data.image, data.color and data.update. The get calls
                            // return raw JSON values as Any, and later code turns them into text
                            // with toString.
                            val data = result.get().obj().getJSONObject("data")
                            val menu = data.getJSONArray("menu")
                            val image = data.getJSONObject("image")
                            val url = image.get("logo_navigation")
                            val color = data.getJSONObject("color")
                            val newColorNavigationBar = color.get("bottom_navigation_bar")

                            val newMenuIconColor = color.get("menu_icon")
                            val newToolbar = color.get("toolbar")
                            val newLogoBackground = color.get("logo_background")
                            val navigationDrawerBackground = color.get("navigation_drawer_background")
                            val refreshButton= color.get("refresh_button")
                            val textChecked= color.get("text_checked")
                            val textUnchecked= color.get("text_unchecked")
                            val subMenuColor= color.get("sub_menu")
                            val checked= color.get("checked")
                            val statusBar = color.get("status_bar")
                            val updateProps = data.getJSONObject("update")
                            val title = updateProps.get("title")
                            val titleColor = updateProps.get("title_color")
                            val updateLogo = updateProps.get("logo")
                            val desc = updateProps.get("desc")
                            val descColor = updateProps.get("desc_color")
                            val buttonText= updateProps.get("button_text")
                            val buttonTextColor = updateProps.get("button_text_color")
                            val buttonColor = updateProps.get("button_color")
                            val backgroundColor = updateProps.get("background_color")
                            val androidApps = data.get("android_apps")

                            // Takes the url array of the first item in the first group.
                            // Random().nextInt(n) yields an index from 0 to n - 1, so a
                            // three-entry array gives 0, 1 or 2, and an empty array makes nextInt
                            // throw IllegalArgumentException.
                            val urls = menu.getJSONObject(0)
                                    .getJSONArray("menu")
                                    .getJSONObject(0)
                                    .getJSONArray("url")
                            //random url from urls
                            val randomUrl = urls.getString(Random().nextInt(urls.length()))
                            val firstMenuShow = menu.getJSONObject(0).get("show")
                            val firstMenuText = menu.getJSONObject(0).getJSONArray("menu").getJSONObject(0).get("name").toString()
                            // Only a JSON boolean true equals true here; a string "true" or the
                            // number 1 leaves the slot item as the layout defines it.
                            if(firstMenuShow == true){
                                binding.navView.menu.findItem(R.id.slot).setVisible(true)
                                binding.navView.menu.findItem(R.id.slot).title = firstMenuText
                            }
                            // Groups from index 1 on fill the numbered drawer items, since group 0
                            // has already gone to the slot item. For each group the i1 loop
                            // reaches its body once, when i1 equals the group's item count, and
                            // only if that group's show is true. A group with an empty menu array
                            // gives the range 1..0 and is skipped.
                            for( i in 1 until menu.length()){
                                val group = menu.getJSONObject(i)
                                val groupMenu = group.getJSONArray("menu")
                                for (i1 in 1..groupMenu.length()){
                                    val show = menu.getJSONObject(i).get("show")
                                    if(show == true && menu.getJSONObject(i).getJSONArray("menu").length() == i1){
                                        //create another nested  for loop to come with extends of am
                                        for(i3 in 1 until menu.length()){
                                            // Every group from index 1 sets sub_menuK, where K =
                                            // i3 - 1, whatever that group's own show value is. The
                                            // item is made visible and titled with the group's
                                            // sub_menu text inside a font tag carrying the
                                            // sub_menu color, so four groups set sub_menu0 to
                                            // sub_menu2 from groups 1 to 3. The pass repeats for
                                            // each shown group and writes the same titles each
                                            // time.
                                            val idName = "sub_menu" + (i3 - 1)
                                            val itemId = resources.getIdentifier(idName, "id", packageName)
                                            val subMenuTitle = menu.getJSONObject(i3).get("sub_menu").toString()
                                            binding.navView.menu.findItem(itemId).setVisible(true)
                                            // The Html.fromHtml overload with a mode flag exists
                                            // from API 24; older releases use the one-argument
                                            // form.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                                            binding.navView.menu.findItem(itemId).setTitle(Html.fromHtml("<font color='" + subMenuColor + "'>" +subMenuTitle+ "</font>", Html.FROM_HTML_MODE_LEGACY))
                                            }else{
                                            binding.navView.menu.findItem(itemId).setTitle(Html.fromHtml("<font color='" + subMenuColor + "'>" +subMenuTitle+ "</font>"))
                                            }
                                        }
                                        for( i2 in 0 until menu.getJSONObject(i).getJSONArray("menu").length() ){
                                            // The item id is the two-digit number (i - 1) * 10 +
                                            // i2 + 1. For example, i = 1 and i2 = 0 give "menu01",
                                            // i = 2 and i2 = 2 give "menu13", and i = 1 and i2 = 9
                                            // give "menu10". That id must exist in the drawer menu,
                                            // otherwise findItem gets no item for it.
                                            val idName = "menu" + "%02d".format((i - 1) * 10 + i2 + 1)
                                            // getIdentifier resolves the id by name at run time
                                            // and returns 0 when the resources hold no id with
                                            // that name.
                                            val itemId = resources.getIdentifier(idName, "id", packageName)
                                            binding.navView.menu.findItem(itemId).setVisible(true)
                                            binding.navView.menu.findItem(itemId).title = menu.getJSONObject(i).getJSONArray("menu").getJSONObject(i2).get("name").toString()
                                        }
                                    }
                                }
                            }

                            // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and
                            // throws IllegalArgumentException for text it cannot parse, so every
                            // color field in the reply must use such a form.
                            window.navigationBarColor = Color.parseColor(newColorNavigationBar.toString())
                            window.statusBarColor = Color.parseColor(statusBar.toString())
                            val colorFilterMenuIcon = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.parseColor(newMenuIconColor.toString()), BlendModeCompat.SRC)
                            val ic = binding.appBarMain.toolbar.navigationIcon
                            // navigationIcon is nullable, and the !! requires the toolbar to
                            // already have a navigation icon when this callback runs.
                            ic!!.setColorFilter( colorFilterMenuIcon)
                            binding.appBarMain.toolbar.setBackgroundColor(Color.parseColor(newToolbar.toString()))
                            // The refresh button takes the toolbar color as its background and is
                            // then tinted with refresh_button by a MULTIPLY filter.
                            binding.appBarMain.refreshButton.setBackgroundColor(Color.parseColor(newToolbar.toString()))
                            // The header styled here is the NavigationView's own
                            // nav_header_main, above the menu list.
                            val header = binding.navView.getHeaderView(0)
                            val imageViewLinear = header.findViewById<LinearLayout>(R.id.imageViewLinear)
                            imageViewLinear.setBackgroundColor(Color.parseColor(newLogoBackground.toString()))
                            binding.navView.setBackgroundColor(Color.parseColor(navigationDrawerBackground.toString()))
                            binding.appBarMain.refreshButton.setColorFilter( Color.parseColor(refreshButton.toString()), PorterDuff.Mode.MULTIPLY)

                            // A ColorStateList returns the color of the first state set that
                            // matches, so the unchecked set comes first and the checked set
                            // second. The same list then colors both the item text and the item
                            // icons.
                            val csl =  ColorStateList(
                                    arrayOf(
                                            intArrayOf(-android.R.attr.state_checked),
                                            intArrayOf(android.R.attr.state_checked)
                                    ),
                                    intArrayOf(
                                            /* Unchecked state */
                                            Color.parseColor(textUnchecked.toString()),

                                            /* Checked state */
                                            Color.parseColor(textChecked.toString())
                                    )
                            )


                            binding.navView.itemTextColor = csl
                            binding.navView.itemIconTintList = csl
                            val itemBackground = binding.navView.itemBackground
                            val colorFilterTools = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                                    Color.parseColor(checked.toString()), BlendModeCompat.SRC)
                            // itemBackground is nullable, and the !! requires the NavigationView
                            // to have an item background drawable for the checked color filter.
                            itemBackground!!.setColorFilter(colorFilterTools)
                            val imageView: ImageView = header.findViewById(R.id.imageView)
                            // Glide receives the logo_navigation value as Any and loads it into
                            // the header ImageView, tied to this activity's lifecycle.
                            Glide
                                    .with(this)
                                    .load(url)
                                    .into(imageView)


                            //get version code and compare to server version code


        // Get Remote Config instance.
        val mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        // This setup sits inside the success branch, so the update check runs only after the
        // request succeeds. A minimum fetch interval of 5 seconds lets fetchAndActivate go back to
        // the server once cached values are older than that.
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(5)
            .build()

        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings)


        // fetch data

        val fetchTask: Task<Boolean> = mFirebaseRemoteConfig.fetchAndActivate()
        // A listener registered together with an activity is removed when that activity stops.
        fetchTask.addOnCompleteListener(this) { task ->
            if (task.isSuccessful) {

                // The Remote Config key is the app's display name. Its value is a plain integer
                // string; an empty or non-numeric value counts as 0 and shows no dialog.
                val key = getString(R.string.app_name)
                val value = mFirebaseRemoteConfig.getString(key)

                // With a remote value of "42" and an installed version code of 41, 42 > 41 and the
                // dialog opens; a value of 41 or 40 opens nothing.
                if ((value.toIntOrNull() ?: 0)  >  getCurrentVersionCode().toInt()) {

                    // show dialog update
                    val dialog = Dialog(this)
                    dialog.setContentView(R.layout.dialog_alert)
                    val window = dialog.window
                    // The transparent window background leaves only what dialog_alert itself draws
                    // visible. The !! requires the dialog to have a window, which it has after
                    // setContentView.
                    window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

                    val textTitle = dialog.findViewById<TextView>(R.id.title)
                    textTitle.setTextColor(Color.parseColor(titleColor.toString()))
                    val dialogLogo = dialog.findViewById<ImageView>(R.id.dialog_logo)
                    Glide.with(this)
                            .load(updateLogo)
                            .into(dialogLogo)
                    val textDesc = dialog.findViewById<TextView>(R.id.desc)
                    textDesc.setTextColor(Color.parseColor(descColor.toString()))
                    val updateButton = dialog.findViewById<Button>(R.id.button)
                    updateButton.setTextColor(Color.parseColor(buttonTextColor.toString()))

                    val btnBackGround = updateButton.background
                    val colorFilterBtn = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            Color.parseColor(buttonColor.toString()), BlendModeCompat.SRC)


                    // The button's background drawable is recolored with button_color by an SRC
                    // blend filter instead of being replaced.
                    btnBackGround.setColorFilter(colorFilterBtn)


                    textTitle.setText(title.toString())

                    textDesc.setText(desc.toString())
                    updateButton.text = buttonText.toString()
                    val mainLayout = dialog.findViewById<ConstraintLayout>(R.id.background_color)
                    mainLayout.setBackgroundColor(Color.parseColor(backgroundColor.toString()))

                    // The button opens the android_apps value as a URI with ACTION_VIEW.
                    // startActivity throws ActivityNotFoundException when no installed app handles
                    // that URI, and the dialog stays open after the click.
                    updateButton.setOnClickListener {
                        val i = Intent(Intent.ACTION_VIEW, Uri.parse(androidApps.toString()))
                        startActivity(i)
                    }
                    dialog.show()
                    // With cancelable off, the back key and touches outside do not dismiss the
                    // dialog, and nothing in this code dismisses it. Setting this after show still
                    // takes effect.
                    dialog.setCancelable(false)
                }
            }
        }
                        }
                        is Result.Failure -> {
                            // Without the config the drawer and toolbar keep their layout defaults.
                        }
                    }
                }
                        // The toolbar becomes the support action bar, which
                        // setupActionBarWithNavController below needs to show titles and the
                        // drawer icon.
                        setSupportActionBar(binding.appBarMain.toolbar)

                        // getting the nav host fragment which will be used here

        val drawerLayout: DrawerLayout = binding.drawerLayout
        val navView: NavigationView = binding.navView
        val navController = findNavController(R.id.nav_host_fragment_content_main)
        // Destinations in this set count as top level, so the toolbar shows the drawer icon rather
        // than an Up arrow on them. Passing drawerLayout makes that icon open the drawer. The set
        // holds the slot item and menu01 to menu30, the ids the response-driven loop can turn
        // visible.
        appBarConfiguration = AppBarConfiguration(
                setOf(
                        R.id.slot,
                        R.id.menu01, R.id.menu02, R.id.menu03, R.id.menu04,
                        R.id.menu05, R.id.menu06, R.id.menu07, R.id.menu08,
                        R.id.menu09, R.id.menu10, R.id.menu11, R.id.menu12,
                        R.id.menu13, R.id.menu14, R.id.menu15, R.id.menu16,
                        R.id.menu17, R.id.menu18, R.id.menu19, R.id.menu20,
                        R.id.menu21, R.id.menu22, R.id.menu23, R.id.menu24,
                        R.id.menu25, R.id.menu26, R.id.menu27, R.id.menu28,
                        R.id.menu29, R.id.menu30

                ), drawerLayout
        )
        setupActionBarWithNavController(navController, appBarConfiguration)
        // Selecting a drawer item navigates to the destination whose id matches the item's id, and
        // the checked item follows the current destination.
        navView.setupWithNavController(navController)
    }

    /**
     * Opens the drawer on a top-level destination or pops the back stack elsewhere. When the
     * NavController cannot navigate up, it falls back to the default behavior.
     */
    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment_content_main)
        return navController.navigateUp(appBarConfiguration)
                || super.onSupportNavigateUp()
    }
}
