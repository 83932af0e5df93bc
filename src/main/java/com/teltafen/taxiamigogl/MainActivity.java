/*
 * Runs the app's main screen: it reads the stored login user, locks the screen to landscape for a
 * Taxista and to portrait for anyone else, and then shows either the login flow or a navigation
 * drawer whose entries depend on the user type. A drawer tap goes through selectItem. Some entries
 * swap a fragment into content_frame; others start a dialog or a ServiciosController request,
 * whose listeners answer with dialogs, toasts or more requests. The tracking map fragment held in
 * _TrackingFragment is shared by the location toggle, the nearby-taxi list, the balance query, SOS
 * and log-off. Chat messages and SOS alerts leave as local broadcasts whose actions start with
 * "SocketIOService-".
 */
package com.teltafen.taxiamigogl;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.teltafen.taxiamigogl.adapter.DrawerListAdapter;
import com.teltafen.taxiamigogl.adapter.DrawerTaxistasCercanosAdapter;
import com.teltafen.taxiamigogl.enumeradores.DialogResult;
import com.teltafen.taxiamigogl.enumeradores.OpcionMenu;
import com.teltafen.taxiamigogl.enumeradores.Profile;
import com.teltafen.taxiamigogl.enumeradores.RequestMethod;
import com.teltafen.taxiamigogl.enumeradores.StatusBanner;
import com.teltafen.taxiamigogl.enumeradores.TipoAlertCustoms;
import com.teltafen.taxiamigogl.enumeradores.TipoCobro;
import com.teltafen.taxiamigogl.enumeradores.TipoDestino;
import com.teltafen.taxiamigogl.enumeradores.TipoMensaje;
import com.teltafen.taxiamigogl.enumeradores.TipoUsuario;
import com.teltafen.taxiamigogl.enumeradores.UrlServicios;
import com.teltafen.taxiamigogl.interfaces.IListenerBackResult;
import com.teltafen.taxiamigogl.interfaces.IListenerClick;
import com.teltafen.taxiamigogl.interfaces.IListenerDialogResult;
import com.teltafen.taxiamigogl.interfaces.IListenerItemContactoSelectedFragment;
import com.teltafen.taxiamigogl.interfaces.IListenerItemMensajeSelected;
import com.teltafen.taxiamigogl.interfaces.IListenerItemUsuarioAdminSelected;
import com.teltafen.taxiamigogl.interfaces.IListenerResult;
import com.teltafen.taxiamigogl.interfaces.IListenerResultMensajeError;
import com.teltafen.taxiamigogl.interfaces.IListenerSaveResult;
import com.teltafen.taxiamigogl.interfaces.IListenerSelectedItemFragment;
import com.teltafen.taxiamigogl.interfaces.IListenerStatusBanner;
import com.teltafen.taxiamigogl.model.DrawerItem;
import com.teltafen.taxiamigogl.model.Mensaje;
import com.teltafen.taxiamigogl.model.TaxistaGeoJSON;
import com.teltafen.taxiamigogl.model.Usuario;
import com.teltafen.taxiamigogl.model.UsuarioAdmin;
import com.teltafen.taxiamigogl.servicios.PositionService;
import com.teltafen.taxiamigogl.servicios.ServiciosController;
import com.teltafen.taxiamigogl.servicios.SocketIOService;
import com.teltafen.taxiamigogl.utilerias.Constantes;
import com.teltafen.taxiamigogl.utilerias.InfoAplicacion;
import com.teltafen.taxiamigogl.utilerias.Util;
import com.teltafen.taxiamigogl.utilerias.UtileriasPreferences;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.google.android.gms.maps.model.LatLng;

/**
 * All callbacks below are anonymous classes that read and write these fields directly, so the
 * flags act as state shared between menu handling, the drawer listener and the banner listener.
 */
public class MainActivity extends ActionBarActivity  {
	/**
	 * Drawer entries in display order; selectItem indexes this list by the clicked position, so it
	 * must stay the same list that backs drawerListAdapter.
	 */
	private ArrayList<DrawerItem> items;
	private DrawerListAdapter drawerListAdapter = null;
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	private ListView drawerList;
	private ListView listView_right;
	private Toolbar toolbar;
	/**
	 * Tracking map fragment currently shown, replaced with a new instance each time
	 * getTrackingFragment or getTrackingFragmentMap runs, and null before either has run, as on
	 * the login screen.
	 */
	private TrackingFragmentMap _TrackingFragment;
	private TrackingFragmentMap _TrackingFragmentMap;
	/**
	 * Set when the right drawer is opened through the menu item or detected open at idle, and
	 * cleared whenever the right drawer closes; onDrawerOpened uses it to tell right-drawer
	 * openings apart.
	 */
	private Boolean taxistasCercanosOpen = false;
	/**
	 * Tracks whether the right drawer's opening was already handled, so onDrawerStateChanged
	 * recolours the toolbar only once per opening.
	 */
	private Boolean taxistasCercanosOpenMenu = false;
	private UtileriasPreferences utileriasPreferences;
	private Util utilerias;
	/**
	 * True after a restore from saved state, and also forced true below when the current
	 * orientation already matches the one about to be requested; CreateNavigatorDrawer loads the
	 * first screen only when it is true.
	 */
	private Boolean bSavedInstanceState;
	private TipoUsuario tipoUsuario;
	/**
	 * Map-follow toggle from the options menu; its value picks the menu icon and is passed to the
	 * tracking fragment through setMapaFijo.
	 */
	private Boolean ubicacionLibre = false;
	/**
	 * When true, a passenger's options menu is left empty and the right drawer is closed as soon
	 * as it starts sliding.
	 */
	private Boolean ocultarMenu = false;
	private TextView txtBanner;
	/**
	 * Device code read once at creation; it is sent as the IMEI parameter of the balance, inbox,
	 * password, SOS and log-off requests and shown in the become-a-driver dialog.
	 */
	private String sIMEI;
	private Usuario usuario;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// esta lina fuerza a la aplicacion a no dormir
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ListView) findViewById(R.id.left_drawer);
		listView_right = (ListView) findViewById(R.id.list_view_right);
		txtBanner = (TextView) findViewById(R.id.txtBanner);

		utileriasPreferences = new UtileriasPreferences(getApplicationContext());
		utilerias = new Util(getApplicationContext());

		txtBanner.setVisibility(View.INVISIBLE);
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);

		// Starts as None and stays None when no user is stored, which leads to the login screen
		// below.
		tipoUsuario = TipoUsuario.None;
		toolbar.setBackgroundColor(getResources().getColor(R.color.barraOscuro));
		sIMEI = utilerias.GetIMEIPhone();
		usuario = utileriasPreferences.ObtieneUsuarioLogin();

		// Read before setRequestedOrientation so it reflects the orientation the activity was
		// actually created in.
		int orientacion = this.getResources().getConfiguration().orientation;
		// A first launch starts with the flag false; a recreation from saved state starts with it
		// true.
		if (savedInstanceState == null) {
			bSavedInstanceState = false;
		} else {
			bSavedInstanceState = true;
		}

		if (usuario != null)
			tipoUsuario = usuario.getTipoUsuario();

		// Example: a Taxista launched in portrait keeps the flag false and gets landscape
		// requested, so no first screen is loaded in this pass; launched already in landscape, the
		// flag becomes true and the tracking map loads.
		if (tipoUsuario == TipoUsuario.Taxista) {
			if (orientacion == Configuration.ORIENTATION_LANDSCAPE)
				bSavedInstanceState = true;

			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			if (orientacion == Configuration.ORIENTATION_PORTRAIT)
				bSavedInstanceState = true;

			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// A stored user with a positive id counts as logged in and gets the full drawer. Otherwise
		// a None or Taxista user sees the login fragment with a drawer that holds only the close
		// entry.
		if (usuario != null && usuario.getId() > 0) {
			tipoUsuario = usuario.getTipoUsuario();
			CreateNavigatorDrawer(true);
		} else {
			if (tipoUsuario == TipoUsuario.None
					|| tipoUsuario == TipoUsuario.Taxista) {
				// The login fragment is committed before the drawer is built because
				// CreateNavigatorDrawer(false) loads no fragment of its own.
				ReplaceFragment(getRegistrosLoginFragment());
				CreateNavigatorDrawer(false);
			}
		}
	}

	/**
	 * Builds a fresh login fragment on every call and wires its four buttons; the back buttons of
	 * the registration and restore screens call this again to rebuild the login screen.
	 */
	private Fragment getRegistrosLoginFragment() {
		RegistroLoginFragment _fragmentLogin = new RegistroLoginFragment();
		_fragmentLogin.setTipoUsuario(tipoUsuario);

		_fragmentLogin.setListenerIniciarSesionClick(new IListenerClick() {

			@Override
			public void OnClickResult() {
				// After a login the user is re-read from preferences instead of being received
				// from the fragment, so the drawer is built from whatever the preferences now
				// hold.
				usuario = utileriasPreferences.ObtieneUsuarioLogin();
				tipoUsuario = usuario.getTipoUsuario();
				// Passing true builds the full drawer for the new user type and loads the first
				// screen when bSavedInstanceState is set.
				CreateNavigatorDrawer(true);
			}
		});

		_fragmentLogin.setListenerRegistrarmeClick(new IListenerClick() {

			@Override
			public void OnClickResult() {
				// Registration reuses ProfileFragment; saving behaves like a login, and going back
				// returns to a newly built login fragment.
				ProfileFragment _ProfileFragment = new ProfileFragment();

				_ProfileFragment
						.setListenerSaveResult(new IListenerSaveResult() {

							@Override
							public void onSave() {
								usuario = utileriasPreferences.ObtieneUsuarioLogin();
								tipoUsuario = usuario.getTipoUsuario();
								CreateNavigatorDrawer(true);
							}
						});

				_ProfileFragment
						.setListenerBackResult(new IListenerBackResult() {

							@Override
							public void OnBackResult() {
								ReplaceFragment(getRegistrosLoginFragment());
							}
						});

				ReplaceFragment(_ProfileFragment);
			}
		});

		_fragmentLogin.setListenerReestablecer(new IListenerClick() {

			@Override
			public void OnClickResult() {
				// Account restore only has a back path, which rebuilds the login screen.
				RestoreAccountFragment _RestoreAccountFragment = new RestoreAccountFragment();

				_RestoreAccountFragment
						.setListenerBackResult(new IListenerBackResult() {

							@Override
							public void OnBackResult() {
								ReplaceFragment(getRegistrosLoginFragment());
							}
						});

				ReplaceFragment(_RestoreAccountFragment);
			}
		});

		_fragmentLogin.setListenerSoyTaxista(new IListenerClick() {

			@Override
			public void OnClickResult() {
				// Informational dialog with a single accept button that shows the device code the
				// user must present to register as a driver.
				AlertCustoms dialogSoyTaxista = new AlertCustoms(
						MainActivity.this);
				dialogSoyTaxista.setTitulo("Como ser Taxista");
				dialogSoyTaxista
						.setMensaje("Debes acudir a una central "
								+ Constantes.AppSistema.toString()
								+ " y proporcionar el siguiente código para realizar el registro: \n\n"
								+ sIMEI + "\n\n*Reinicia la aplicación");
				dialogSoyTaxista.setTextPositivo("Aceptar");
				dialogSoyTaxista.setTipoAlertCustoms(TipoAlertCustoms.Enterado);
				dialogSoyTaxista.show();
			}
		});

		return _fragmentLogin;
	}

	/**
	 * Fills the left drawer for the current tipoUsuario. With p_CargaTraking false, or for a None
	 * user, only the close entry is added. A Taxista with true gets six entries and a Pasajero
	 * seven, close always last. It then installs a new drawer toggle and, when requested, loads
	 * the first screen.
	 */
	private void CreateNavigatorDrawer(boolean p_CargaTraking) {
		items = new ArrayList<DrawerItem>();

		// Example: a Taxista with p_CargaTraking true gets Saldos, Buzón, Mensajes, S.O.S and
		// Contraseña at positions 0 to 4, and close at 5.
		if (tipoUsuario.equals(TipoUsuario.Taxista)) {
			if (p_CargaTraking) {
				items.add(new DrawerItem(R.drawable.menu_saldos_opt, "Saldos",
						"Verifica tu saldo en servicios", OpcionMenu.Saldos));
				items.add(new DrawerItem(R.drawable.menu_bandeja, "Buz\u00f3n",
						"Buz\u00f3n de mensajes", OpcionMenu.Bandeja));
				items.add(new DrawerItem(R.drawable.menu_mensajes, "Mensajes",
						"Envia mensajes a tu central", OpcionMenu.Mensajes));
				items.add(new DrawerItem(R.drawable.menu_sos_opt, "S.O.S", "",
						OpcionMenu.SOS));
				items.add(new DrawerItem(R.drawable.menu_password, "Contraseña",
						"Cambia tu contraseña", OpcionMenu.Password));
			}
		} else {
			// For a Pasajero, Servicio sits at position 0, which the automatic selectItem(0)
			// further down relies on to open the tracking map.
			if (tipoUsuario.equals(TipoUsuario.Pasajero)) {
				items.add(new DrawerItem(InfoAplicacion.getIconMenuSolicitar(),
						"Servicio", "Solicita o regresa a un     servicio activo",
						OpcionMenu.Servicio));
				items.add(new DrawerItem(R.drawable.menu_bandeja, "Buz\u00f3n",
						"Buz\u00f3n de mensajes", OpcionMenu.Bandeja));
				items.add(new DrawerItem(R.drawable.menu_mensajes,
						"Sugerencias", "Envianos tus sugerencias",
						OpcionMenu.Mensajes));
				items.add(new DrawerItem(R.drawable.menu_sos_opt, "S.O.S", "",
						OpcionMenu.SOS));
				items.add(new DrawerItem(R.drawable.menu_miviaje_opt,
						"Mi Viaje", "Visualizar Mi Viaje", OpcionMenu.MiViaje));
				items.add(new DrawerItem(R.drawable.menu_contactos_opt,
						"Perfil", "Visualiza tu perfil completo",
						OpcionMenu.Perfil));
			}
		}
		// Appended for every user type, so the list is never empty and the user can always log
		// off.
		items.add(new DrawerItem(R.drawable.menu_salir_opt, "Cerrar",
				"Finaliza totalmente la sesi\u00f3n", OpcionMenu.Cerrar));

		// A new adapter and click listener replace the previous ones each time the drawer is
		// rebuilt after login or registration.
		drawerListAdapter = new DrawerListAdapter(this, items);
		drawerList.setAdapter(drawerListAdapter);
		drawerList.setOnItemClickListener(new DrawerItemClickListener());

		// Initialize action bar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		toolbar.setTitleTextColor(getResources()
				.getColor(R.color.barraMenu));
		getSupportActionBar().setTitle(getString(R.string.titulo_barra_open));
		// A new toggle replaces any previous one on every call. onPostCreate and
		// onConfigurationChanged use it, so this method must have run during onCreate.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
				R.string.drawer_open, R.string.drawer_close) {

			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);

				// Closing the right drawer resets both nearby-taxi flags so the next opening is
				// treated as new.
				if (view.getId() == R.id.list_view_right) {
					taxistasCercanosOpen = false;
					taxistasCercanosOpenMenu = false;
				}

				// Every close restores the dark toolbar colours that opening the left drawer
				// inverted.
				toolbar.setBackgroundColor(getResources().getColor(
						R.color.barraOscuro));
				toolbar.setTitleTextColor(getResources().getColor(
						R.color.barraMenu));
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				// For a Taxista, or while the menu is hidden, the right drawer is closed as soon
				// as it starts to slide, so it cannot be dragged open.
				if (ocultarMenu
						|| tipoUsuario == TipoUsuario.Taxista) {
					if (drawerView.getId() == R.id.list_view_right)
						drawerLayout.closeDrawers();
				}

				super.onDrawerSlide(drawerView, slideOffset);
			}

			@Override
			@SuppressLint("RtlHardcoded")
			public void onDrawerStateChanged(int newState) {
				// Detectar apertura del menú derecho
				if (newState == DrawerLayout.STATE_IDLE) {
					if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
						super.onDrawerStateChanged(newState);
					} else if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
						if (!taxistasCercanosOpenMenu) {
							taxistasCercanosOpen = true;
							taxistasCercanosOpenMenu = true;
							toolbar.setBackgroundColor(getResources().getColor(
									R.color.barraOscuro));
							toolbar.setTitleTextColor(getResources().getColor(
									R.color.barraMenu));
						}

						super.onDrawerStateChanged(newState);
					} else
						super.onDrawerStateChanged(newState);
				} else {
					// Detectar inicio de apertura del menú derecho
					if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
						drawerLayout.closeDrawers();
					}
				}
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);

				// Only an opening not flagged as the right drawer reaches here. A right drawer
				// still open is closed and its flags cleared, then the toolbar colours are
				// inverted to mark the left menu as open.
				if (!taxistasCercanosOpen) {
					if (drawerLayout.isDrawerOpen(listView_right)) {
						drawerLayout.closeDrawers();
						taxistasCercanosOpen = false;
						taxistasCercanosOpenMenu = false;
					}

					toolbar.setBackgroundColor(getResources().getColor(
							R.color.barraMenu));
					toolbar.setTitleTextColor(getResources().getColor(
							R.color.barraOscuro));
				}
			}
		};
		drawerLayout.setDrawerListener(drawerToggle);

		// Loads the first screen only when bSavedInstanceState is true: a Pasajero gets the
		// Servicio entry through selectItem(0), and a Taxista gets the tracking map directly.
		if (p_CargaTraking) {
			if (tipoUsuario == TipoUsuario.Pasajero) {
				if (bSavedInstanceState) {
					selectItem(0);
					supportInvalidateOptionsMenu();
				}
			} else if (tipoUsuario == TipoUsuario.Taxista) {
				if (bSavedInstanceState) {
					Fragment fragment = getTrackingFragment();
					ReplaceFragment(fragment);
				}
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the hamburger indicator with the drawer state restored during onCreate; it needs
		// drawerToggle to be non-null by this point.
		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only a Pasajero with the menu not hidden gets items. Every path returns true, so for
		// anyone else the menu is shown empty.
		if (tipoUsuario == TipoUsuario.Pasajero) {
			if (!ocultarMenu) {
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(R.menu.menu_main_pasajero, menu);

				// The loop stops at the location toggle item and sets its icon from
				// ubicacionLibre, so the icon matches the state after a menu rebuild.
				for (int i = 0; i < menu.size(); i++) {
					MenuItem item = menu.getItem(i);
					if (item.getItemId() == R.id.menu_item_cambiar_ubicacion) {
						if (ubicacionLibre)
							item.setIcon(R.drawable.toggle_free);
						else
							item.setIcon(R.drawable.toggle_fixed);

						return true;
					}
				}

				return true;
			}
		}

		return true;
	}

	@Override
	@SuppressLint("RtlHardcoded")
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle
		// If it returns true, then it has handled the nav drawer indicator
		// touch event
		if (drawerToggle.onOptionsItemSelected(item))
			return true;

		// Taps not consumed by the drawer toggle are dispatched by item id; unknown ids go to the
		// base handler.
		switch (item.getItemId()) {
		// The toggle flips ubicacionLibre and its icon and then tells the map. With no tracking
		// fragment nothing changes, but the tap is still consumed.
		case R.id.menu_item_cambiar_ubicacion: {
			if (_TrackingFragment != null) {
				if (!ubicacionLibre) {
					item.setIcon(R.drawable.toggle_free);
					ubicacionLibre = true;
				} else {
					item.setIcon(R.drawable.toggle_fixed);
					ubicacionLibre = false;
				}

				_TrackingFragment.setMapaFijo(ubicacionLibre);
			}
			return true;
		}
		// Works as a toggle: an open right drawer is closed and its flags cleared. Otherwise the
		// left drawer is closed, the flags are set, and the query runs; the right drawer opens
		// only when the response lists at least one taxi.
		case R.id.menu_item_taxistas_cercanos: {
			if (drawerLayout.isDrawerOpen(listView_right)) {
				drawerLayout.closeDrawers();
				taxistasCercanosOpen = false;
				taxistasCercanosOpenMenu = false;
			} else {
				if (drawerLayout.isDrawerOpen(Gravity.LEFT))
					drawerLayout.closeDrawers();

				taxistasCercanosOpen = true;
				taxistasCercanosOpenMenu = true;
				CrearMenuConsultarTaxistasCercanos();
			}
			return true;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/** Swaps fragments in the main content view */
	private void selectItem(int position) {
		// Maps the tapped entry to an action. Servicio, MiViaje and Perfil replace the content
		// fragment; the other entries open dialogs, send requests or log off and leave the current
		// screen. In every case the entry is checked, the title is reset and the left drawer
		// closes.
		Boolean reemplazarFragment = false;
		Fragment fragment = null;
		DrawerItem drawerItem = items.get(position);
		switch (drawerItem.getOpcionMenu()) {
			case Servicio : {
				fragment = getTrackingFragment();
				reemplazarFragment = true;
				break;
			}
			case Saldos : {
				consultarSaldoTaxista();
				break;
			}
			case SOS : {
				generarAlertaSOS();
				break;
			}
			case MiViaje : {
				fragment = getMiViajeFragment();
				reemplazarFragment = true;
				break;
			}
			// The profile screens hide the status banner and the passenger options menu. They come
			// back only when a tracking fragment is built again or the banner reports
			// Sin_Servicio.
			case Perfil : {
				txtBanner.setVisibility(View.INVISIBLE);
				ocultarMenu = true;
				supportInvalidateOptionsMenu();
				fragment = getPerfilFragment();
				reemplazarFragment = true;
				break;
			}
			case Bandeja : {
				loadDialogTipoBandeja();
				break;
			}
			case Mensajes : {
				loadUsuariosOnLine();
				break;
			}
			case Password : {
				loadInputContrasenia();
				break;
			}
			case Cerrar : {
				logOffApp(true);
				break;
			}
	
			default :
				break;
		}
		// Insert the fragment by replacing any existing fragment
		if (reemplazarFragment) {
			ReplaceFragment(fragment);
		}

		// highlight the selected item, update the title, and close the drawer
		drawerList.setItemChecked(position, true);
		setTitle("Menú");
		drawerLayout.closeDrawer(drawerList);
	}

	/**
	 * Replaces whatever sits in content_frame without adding to the back stack, so screens return
	 * by rebuilding their parent through their own back listeners.
	 */
	private void ReplaceFragment(Fragment p_fragment) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.content_frame, p_fragment)
				.commit();
	}

	private Fragment getMiViajeFragment() {
		return new MiViajeFragment();
	}

	/**
	 * Builds a new tracking map, makes it the shared _TrackingFragment, shows the options menu
	 * again and hides the banner; its listeners behave like those of getTrackingFragment.
	 */
	private Fragment getTrackingFragmentMap() {
		_TrackingFragment = new TrackingFragmentMap();
		ocultarMenu = false;
		supportInvalidateOptionsMenu();
		txtBanner.setVisibility(View.INVISIBLE);

		// Only a Taxista's map gets the click listener, which logs off locally without the server
		// log-off request.
		if (tipoUsuario == TipoUsuario.Taxista) {
			_TrackingFragment.setListenerClick(new IListenerClick() {

				@Override
				public void OnClickResult() {
					logOffApp(false);
				}
			});
		}

		// Translates each StatusBanner into banner visibility, a background style and, for some
		// states, hiding or showing the passenger menu. The text is set first for every state,
		// even the ones that leave the banner hidden.
		_TrackingFragment.setListenerStatusBanner(new IListenerStatusBanner() {

			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@SuppressWarnings("deprecation")
			@Override
			public void onSetTextViewBanner(String p_Text,
					StatusBanner p_StatusBanner) {
				txtBanner.setText(p_Text);
				int sdk = android.os.Build.VERSION.SDK_INT;

				switch (p_StatusBanner) {
					case Sin_Servicio_Ocupado : {
						txtBanner.setVisibility(View.VISIBLE);

						// setBackground exists only from API 16 (JELLY_BEAN), so older devices
						// fall back to the deprecated setBackgroundDrawable; the same split
						// repeats for each style.
						if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
							txtBanner.setBackgroundDrawable(getResources()
									.getDrawable(
											R.drawable.textview_style_sin_servicio_ocupado));
						} else {
							txtBanner.setBackground(getResources().getDrawable(
									R.drawable.textview_style_sin_servicio_ocupado));
						}
						break;
					}
					case Sin_Servicio_Libre : {
						txtBanner.setVisibility(View.VISIBLE);

						if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
							txtBanner.setBackgroundDrawable(getResources()
									.getDrawable(
											R.drawable.textview_style_sin_servicio_libre));
						} else {
							txtBanner.setBackground(getResources().getDrawable(
									R.drawable.textview_style_sin_servicio_libre));
						}
						break;
					}
					// A Taxista sees the searching banner, while a passenger's banner and options
					// menu are hidden instead.
					case Buscando_Pasajero : {
						if (tipoUsuario == TipoUsuario.Taxista) {
							txtBanner.setVisibility(View.VISIBLE);

							if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
								txtBanner
										.setBackgroundDrawable(getResources()
												.getDrawable(
														R.drawable.textview_style_buscando_pasajero));
							} else {
								txtBanner.setBackground(getResources()
										.getDrawable(
												R.drawable.textview_style_buscando_pasajero));
							}
						} else {
							ocultarMenu = true;
							supportInvalidateOptionsMenu();
							txtBanner.setVisibility(View.INVISIBLE);
						}

						break;
					}
					// A passenger loses the options menu once aboard; both user types see the
					// aboard banner.
					case Con_Pasajero_Abordo : {
						if (tipoUsuario == TipoUsuario.Pasajero) {
							ocultarMenu = true;
							supportInvalidateOptionsMenu();
						}
						txtBanner.setVisibility(View.VISIBLE);

						if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
							txtBanner
									.setBackgroundDrawable(getResources()
											.getDrawable(
													R.drawable.textview_style_con_pasajero_abordo));
						} else {
							txtBanner.setBackground(getResources().getDrawable(
									R.drawable.textview_style_con_pasajero_abordo));
						}

						break;
					}
					// The idle state is the only one that brings back the options menu and always
					// hides the banner.
					case Sin_Servicio : {
						ocultarMenu = false;
						supportInvalidateOptionsMenu();
						txtBanner.setVisibility(View.INVISIBLE);
						break;
					}
					// Suspended and offline states change the banner only for a Taxista; for a
					// passenger the banner keeps its earlier visibility and background with the
					// new text.
					case Suspendido : {
						if (tipoUsuario == TipoUsuario.Taxista) {
							txtBanner.setVisibility(View.VISIBLE);

							if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
								txtBanner.setBackgroundDrawable(getResources()
										.getDrawable(
												R.drawable.textview_style_suspendido));
							} else {
								txtBanner.setBackground(getResources()
										.getDrawable(
												R.drawable.textview_style_suspendido));
							}
						}

						break;
					}
					case Offline : {
						if (tipoUsuario == TipoUsuario.Taxista) {
							txtBanner.setVisibility(View.VISIBLE);

							if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
								txtBanner.setBackgroundDrawable(getResources()
										.getDrawable(
												R.drawable.textview_style_offline));
							} else {
								txtBanner.setBackground(getResources()
										.getDrawable(
												R.drawable.textview_style_offline));
							}
						}

						break;
					}
					default :
						break;
				}
				
			}
		});

		return _TrackingFragment;
	}

	/**
	 * Creates the tracking map that the Servicio entry and the Taxista start-up show. It resets
	 * ocultarMenu and refreshes the menu so a passenger gets the toggle and nearby-taxi items
	 * back, and stores the fragment in _TrackingFragment for the other features.
	 */
	private Fragment getTrackingFragment() {
		_TrackingFragment = new TrackingFragmentMap();
		ocultarMenu = false;
		supportInvalidateOptionsMenu();
		txtBanner.setVisibility(View.INVISIBLE);

		if (tipoUsuario == TipoUsuario.Taxista) {
			_TrackingFragment.setListenerClick(new IListenerClick() {

				@Override
				public void OnClickResult() {
					logOffApp(false);
				}
			});
		}

		// The banner listener applies the same state-to-style rules as the one in
		// getTrackingFragmentMap, so a change to one should be mirrored in the other.
		_TrackingFragment.setListenerStatusBanner(new IListenerStatusBanner() {

			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@SuppressWarnings("deprecation")
			@Override
			public void onSetTextViewBanner(String p_Text,
					StatusBanner p_StatusBanner) {
				txtBanner.setText(p_Text);
				int sdk = android.os.Build.VERSION.SDK_INT;

				switch (p_StatusBanner) {
					// Example: Sin_Servicio_Ocupado with the text "Ocupado" makes the banner
					// visible with that text on the occupied-without-service background, for
					// either user type.
					case Sin_Servicio_Ocupado : {
						txtBanner.setVisibility(View.VISIBLE);

						if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
							txtBanner.setBackgroundDrawable(getResources()
									.getDrawable(
											R.drawable.textview_style_sin_servicio_ocupado));
						} else {
							txtBanner.setBackground(getResources().getDrawable(
									R.drawable.textview_style_sin_servicio_ocupado));
						}
						break;
					}
					case Sin_Servicio_Libre : {
						txtBanner.setVisibility(View.VISIBLE);

						if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
							txtBanner.setBackgroundDrawable(getResources()
									.getDrawable(
											R.drawable.textview_style_sin_servicio_libre));
						} else {
							txtBanner.setBackground(getResources().getDrawable(
									R.drawable.textview_style_sin_servicio_libre));
						}
						break;
					}
					// Here a passenger's options menu is hidden while searching, and it only
					// reappears with Sin_Servicio or a rebuilt tracking fragment.
					case Buscando_Pasajero : {
						if (tipoUsuario == TipoUsuario.Taxista) {
							txtBanner.setVisibility(View.VISIBLE);

							if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
								txtBanner
										.setBackgroundDrawable(getResources()
												.getDrawable(
														R.drawable.textview_style_buscando_pasajero));
							} else {
								txtBanner.setBackground(getResources()
										.getDrawable(
												R.drawable.textview_style_buscando_pasajero));
							}
						} else {
							ocultarMenu = true;
							supportInvalidateOptionsMenu();
							txtBanner.setVisibility(View.INVISIBLE);
						}

						break;
					}
					// Aboard, the passenger loses the options menu, and the banner is shown to
					// both user types.
					case Con_Pasajero_Abordo : {
						if (tipoUsuario == TipoUsuario.Pasajero) {
							ocultarMenu = true;
							supportInvalidateOptionsMenu();
						}
						txtBanner.setVisibility(View.VISIBLE);

						if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
							txtBanner
									.setBackgroundDrawable(getResources()
											.getDrawable(
													R.drawable.textview_style_con_pasajero_abordo));
						} else {
							txtBanner.setBackground(getResources().getDrawable(
									R.drawable.textview_style_con_pasajero_abordo));
						}

						break;
					}
					case Sin_Servicio : {
						ocultarMenu = false;
						supportInvalidateOptionsMenu();
						txtBanner.setVisibility(View.INVISIBLE);
						break;
					}
					// For a passenger these last states change only the banner text, so a hidden
					// banner stays hidden.
					case Suspendido : {
						if (tipoUsuario == TipoUsuario.Taxista) {
							txtBanner.setVisibility(View.VISIBLE);

							if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
								txtBanner.setBackgroundDrawable(getResources()
										.getDrawable(
												R.drawable.textview_style_suspendido));
							} else {
								txtBanner.setBackground(getResources()
										.getDrawable(
												R.drawable.textview_style_suspendido));
							}
						}

						break;
					}
					case Offline : {
						if (tipoUsuario == TipoUsuario.Taxista) {
							txtBanner.setVisibility(View.VISIBLE);

							if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
								txtBanner.setBackgroundDrawable(getResources()
										.getDrawable(
												R.drawable.textview_style_offline));
							} else {
								txtBanner.setBackground(getResources()
										.getDrawable(
												R.drawable.textview_style_offline));
							}
						}

						break;
					}
					default :
						break;
				}
			}
		});

		return _TrackingFragment;
	}

	/**
	 * Each profile screen gets a ListenerFragments that opens the general, password or contacts
	 * sub-screen.
	 */
	private Fragment getPerfilFragment() {
		PerfilFragment perfilFragment = new PerfilFragment();
		perfilFragment.setListenerSelectedItemFragment(new ListenerFragments());
		return perfilFragment;
	}

	/**
	 * Selecting a contact opens its edit fragment, whose save and back both rebuild this contacts
	 * list. Back from the list returns to the profile screen, and each step creates new fragment
	 * instances.
	 */
	private Fragment getContactosFragment() {
		ContactosFragment _ContactoFragment = new ContactosFragment();
		_ContactoFragment
				.setListenerItemContactoSelectedFragment(new IListenerItemContactoSelectedFragment() {

					@Override
					public void onSelectedContacto(
							RegistroContactosFragment p_Fragment) {
						p_Fragment
								.setListenerSaveResult(new IListenerSaveResult() {

									@Override
									public void onSave() {
										ReplaceFragment(getContactosFragment());
									}
								});

						p_Fragment
								.setListenerBackResult(new IListenerBackResult() {

									@Override
									public void OnBackResult() {
										ReplaceFragment(getContactosFragment());
									}
								});

						ReplaceFragment(p_Fragment);
					}
				});

		_ContactoFragment.setListenerBackResult(new IListenerBackResult() {

			@Override
			public void OnBackResult() {
				ReplaceFragment(getPerfilFragment());
			}
		});

		return _ContactoFragment;
	}

	/**
	 * Passenger only. It asks the service for taxis around the map's current position and turns
	 * the GeoJSON features into the right drawer's list. With no map position a toast appears and
	 * no request is sent.
	 */
	private void CrearMenuConsultarTaxistasCercanos() {
		if (tipoUsuario == TipoUsuario.Pasajero) {
			taxistasCercanosOpenMenu = true;
			ServiciosController listaTaxisCercanos = new ServiciosController(
					this, UrlServicios.LISTA_TAXIS_CERCANOS);
			listaTaxisCercanos.setProgressDialogVisible(true);
			listaTaxisCercanos.setListenerResult(new IListenerResult() {

				@Override
				public void onProcessFinish(String p_Response) {
					// A null body or the literal "[]" leaves the drawer unchanged, even though the
					// flags were already set when the query started.
					if (p_Response != null && !p_Response.equals("[]")) {
						final List<TaxistaGeoJSON> taxistasCercanos = new ArrayList<TaxistaGeoJSON>();

						try {
							final JSONObject jsonTaxistas = new JSONObject(
									p_Response);
							JSONArray oFeatures = jsonTaxistas
									.getJSONArray("features");

							// Each feature contributes its properties object. A missing key throws
							// JSONException and ends parsing, and the taxis read before it are
							// still shown.
							for (int i = 0; i < oFeatures.length(); i++) {
								JSONObject oProperties = oFeatures
										.getJSONObject(i).getJSONObject(
												"properties");
								TaxistaGeoJSON taxistaGeoJSON = new TaxistaGeoJSON();
								taxistaGeoJSON.setId(oProperties.getInt("_id"));
								taxistaGeoJSON.setNombre(oProperties
										.getString("Nombre"));
								taxistaGeoJSON.setApellidos(oProperties
										.getString("Apellidos"));
								taxistaGeoJSON.setPlacas(oProperties
										.getString("Placas"));
								taxistaGeoJSON.setModelo(oProperties
										.getString("Modelo"));
								taxistaGeoJSON.setNumeroEconomico(oProperties
										.getString("NumeroEconomico"));
								taxistaGeoJSON.setUrlFoto(oProperties
										.getString("Foto"));
								taxistaGeoJSON
										.setConClima(oProperties
												.getBoolean("ConClima"));
								taxistaGeoJSON
										.setConWiFi(oProperties
												.getBoolean("ConWifi"));
								taxistaGeoJSON.setRaiting(oProperties
										.getDouble("Raiting"));
								taxistasCercanos.add(taxistaGeoJSON);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

						// The adapter and the click handler share the same taxistasCercanos list,
						// so a clicked position maps straight to a list index.
						DrawerTaxistasCercanosAdapter drawerTaxistasCercanosAdapter = new DrawerTaxistasCercanosAdapter(
								getApplicationContext(), taxistasCercanos);
						listView_right.setAdapter(drawerTaxistasCercanosAdapter);
						listView_right
								.setOnItemClickListener(new AdapterView.OnItemClickListener() {

									@Override
									public void onItemClick(
											AdapterView<?> parent, View view,
											int position, long id) {
										drawerLayout.closeDrawers();
										// Closing the drawers first, then asking the map to show a
										// reference dialog for the tapped taxi's id.
										_TrackingFragment
												.showDialogReferencia(taxistasCercanos
														.get(position).getId());
									}
								});

						// The drawer is opened only after data arrives, and only if it is not
						// already open.
						if (!drawerLayout.isDrawerOpen(listView_right))
							drawerLayout.openDrawer(listView_right);
					}

				}
			});
			// The listener is attached before the position is read, so any request started here
			// already has its result handler.
			LatLng geoPoint = _TrackingFragment.getPosicionMapa();

			if (geoPoint != null) {
				listaTaxisCercanos.execute(geoPoint.latitude,
						geoPoint.longitude);
			} else
				Toast.makeText(this, "No se pudo obtener su posición",
						Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Taxista only. Posts the device code and expects a JSON object with Balance and TipoCobro,
	 * the latter used as an index into TipoCobro.values(). Example: {"Balance":5,"TipoCobro":1}
	 * shows "Su saldo es de: 5" followed by the second TipoCobro constant, and marks the map's
	 * balance status true because 5 > 0.
	 */
	private void consultarSaldoTaxista() {
		if (tipoUsuario == TipoUsuario.Taxista) {
			ServiciosController serviciosController = new ServiciosController(
					this, UrlServicios.SALDO_TAXISTA, RequestMethod.POST);
			serviciosController.setProgressDialogVisible(true);
			serviciosController.setListenerResult(new IListenerResult() {

				@Override
				public void onProcessFinish(String p_Response) {
					boolean correcto = false;

					// The length check also turns away bodies of two characters or fewer, such as
					// "{}".
					if (p_Response != null && p_Response != "[]"
							&& p_Response.trim().length() > 2) {
						try {
							JSONObject saldoTaxista = new JSONObject(
									p_Response);
							AlertCustoms alertCustoms = new AlertCustoms(
									MainActivity.this);
							int saldo = saldoTaxista.getInt("Balance");
							TipoCobro tipoCobro = TipoCobro.values()[saldoTaxista
									.getInt("TipoCobro")];

							alertCustoms.setMensaje("Su saldo es de: " + saldo
									+ " " + tipoCobro.toString());
							alertCustoms.setTipoAlertCustoms(TipoAlertCustoms.Enterado);
							alertCustoms.show();

							// A balance of zero or less marks the driver's balance status false on
							// the map.
							if (saldo > 0)
								_TrackingFragment.setStatusSaldoTaxista(true);
							else
								_TrackingFragment.setStatusSaldoTaxista(false);

							correcto = true;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// This toast covers a reply that was too short or failed to parse; a failed
					// request is reported separately by the error listener.
					if (!correcto)
						Toast.makeText(getApplicationContext(),
								"No se obtuvo el saldo", Toast.LENGTH_SHORT).show();
				}
			});
			serviciosController
					.setListenerResultMensajeError(new IListenerResultMensajeError() {

						@Override
						public void onError(String p_MensajeError) {
							Toast.makeText(getApplicationContext(),
									"Error al obtener el saldo",
									Toast.LENGTH_SHORT).show();
						}
					});

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("IMEI", sIMEI));

			serviciosController.execute(params);
		}
	}

	/**
	 * Asks which mailbox to open: the positive button maps to ENTRADA and the negative one to
	 * SALIDA. Any other result, such as dismissing the cancelable dialog, keeps NONE and loads
	 * nothing.
	 */
	private void loadDialogTipoBandeja() {
		try {
			final AlertCustoms dialogTipoBandeja = new AlertCustoms(this);
			dialogTipoBandeja.setTitulo("Mensajes");
			dialogTipoBandeja
					.setMensaje("Seleccione tipo de bandeja que desa abrir");
			dialogTipoBandeja.setTextPositivo("Entrada");
			dialogTipoBandeja.setTextNegativo("Salida");
			dialogTipoBandeja.setTipoAlertCustoms(TipoAlertCustoms.AceptarCancelar);
			dialogTipoBandeja.isCancelable(true);
			dialogTipoBandeja
					.setListenerResult(new IListenerDialogResult() {
						@Override
						public void onDialogResult(DialogResult p_DialogResult) {
							TipoMensaje tipo = TipoMensaje.NONE;

							switch (p_DialogResult) {
								case Aceptar : {
									tipo = TipoMensaje.ENTRADA;
									break;
								}
								case Cancelar : {
									tipo = TipoMensaje.SALIDA;
									break;
								}
								default :
									break;
							}

							if (tipo != TipoMensaje.NONE) {
								loadMensajes(tipo);
							}
						}
					});

			dialogTipoBandeja.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts the device code, the mailbox type and the user type, and expects a JSON array of
	 * messages. An empty array, null, or unparsable body all end in the same "no messages" toast.
	 */
	private void loadMensajes(final TipoMensaje p_TipoMensaje) {
		try {
			ServiciosController bandejaMensajes = new ServiciosController(this,
					UrlServicios.OBTIENE_BANDEJA_MENSAJES, RequestMethod.POST);
			bandejaMensajes.setProgressDialogVisible(true);
			bandejaMensajes.setListenerResult(new IListenerResult() {

				@Override
				public void onProcessFinish(String p_Response) {
					boolean correcto = false;

					if (p_Response != null && p_Response != "") {
						try {
							JSONArray jsonMensajes = new JSONArray(p_Response);

							if (jsonMensajes.length() > 0) {
								// The list dialog receives the raw JSON array along with the
								// mailbox and user types; tapping a message opens its detail view.
								DialogInfoMensajes dialogMensajes = new DialogInfoMensajes(
										MainActivity.this, jsonMensajes);
								dialogMensajes.setTipoMensaje(p_TipoMensaje);
								dialogMensajes.setTipoUsuario(tipoUsuario);
								dialogMensajes
										.setIListenerItemMensajeSelected(new IListenerItemMensajeSelected() {

											@Override
											public void onSelectedMensaje(
													Mensaje p_Mensaje) {
												// The detail dialog cannot be dismissed by back or
												// outside taps and carries the notification id of
												// the selected message.
												AlertCustoms alertCustoms = new AlertCustoms(
														MainActivity.this);
												alertCustoms
														.setMensaje(p_Mensaje
																.getMensaje());
												alertCustoms
														.setTitulo(p_Mensaje
																.getAsunto());
												alertCustoms
														.setIdNotificacion(p_Mensaje
																.getId());
												alertCustoms
														.setTipoAlertCustoms(TipoAlertCustoms.Enterado);
												alertCustoms
														.setCancelable(false);
												alertCustoms
														.setCanceledOnTouchOutside(false);
												alertCustoms.show();
											}
										});
								dialogMensajes.show();
								correcto = true;
							}
						} catch (JSONException e) {
						}
					}

					if (!correcto) {
						Toast.makeText(
								MainActivity.this,
								"No se encontraron mensajes, intente mas tarde",
								Toast.LENGTH_SHORT).show();
					}
				}
			});
			bandejaMensajes
					.setListenerResultMensajeError(new IListenerResultMensajeError() {

						@Override
						public void onError(String p_MensajeError) {
							Toast.makeText(MainActivity.this,
									"Error al obtener la lista de mensajes",
									Toast.LENGTH_SHORT).show();
						}
					});

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("IMEI", sIMEI));
			// Both values are sent as enum ordinals, so reordering TipoMensaje or TipoUsuario
			// changes what the server receives.
			params.add(new BasicNameValuePair("Tipo", String
					.valueOf(p_TipoMensaje.ordinal())));
			params.add(new BasicNameValuePair("TipoDeUsuario", String
					.valueOf(tipoUsuario.ordinal())));

			bandejaMensajes.execute(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Re-reads the logged-in user. A Taxista first picks an online call-center user from the
	 * server list for their central. Other users go straight to the input dialog with an empty
	 * UsuarioAdmin whose id is 0.
	 */
	private void loadUsuariosOnLine() {
		final Usuario _usuario = utileriasPreferences.ObtieneUsuarioLogin();

		if (_usuario.getTipoUsuario() == TipoUsuario.Taxista) {
			try {
				ServiciosController usuariosOnline = new ServiciosController(
						this, UrlServicios.OBTIENE_USUARIOS_ONLINE,
						RequestMethod.POST);
				usuariosOnline.setProgressDialogVisible(true);
				usuariosOnline.setListenerResult(new IListenerResult() {

					@Override
					public void onProcessFinish(String p_Response) {
						boolean correcto = false;

						if (p_Response != null && p_Response != "") {
							try {
								JSONArray jsonUsuarioAdmin = new JSONArray(
										p_Response);

								if (jsonUsuarioAdmin.length() > 0) {
									DialogUsuariosAdminOnLine dialogUsuariosAdmin = new DialogUsuariosAdminOnLine(
											MainActivity.this,
											jsonUsuarioAdmin);
									dialogUsuariosAdmin
											.setIListenerItemUsuarioAdminSelected(new IListenerItemUsuarioAdminSelected() {

												@Override
												public void onSelectedUsuarioAdmin(
														UsuarioAdmin p_UsuarioAdmin) {
													// The chosen call-center user becomes the recipient,
													// and the Taxista read at the start of the method
													// becomes the sender.
													loadInputEnviaMensaje(
															p_UsuarioAdmin,
															_usuario);
												}
											});
									dialogUsuariosAdmin.show();
									correcto = true;
								}
							} catch (JSONException e) {
							}
						}

						if (!correcto) {
							Toast.makeText(
									MainActivity.this,
									"No se encontraron usuarios de Call Center disponibles",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
				usuariosOnline
						.setListenerResultMensajeError(new IListenerResultMensajeError() {

							@Override
							public void onError(String p_MensajeError) {
								Toast.makeText(MainActivity.this,
										"Error al obtener la lista de usuarios de Call Center",
										Toast.LENGTH_SHORT).show();
							}
						});

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// The central id is read from a second fresh copy of the stored user, not from
				// _usuario.
				params.add(new BasicNameValuePair("idCentral", String
						.valueOf(utileriasPreferences.ObtieneUsuarioLogin()
								.getIdCentral())));

				usuariosOnline.execute(params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			loadInputEnviaMensaje(new UsuarioAdmin(0, "", "", "", "", ""),
					_usuario);
		}
	}

	/**
	 * Opens a multi-line text input that accepts at least one character. On confirmation a
	 * Taxista's text is sent with subject "Mensaje" and the recipient's name, while any other
	 * user's text goes out as "Sugerencia" with the application name.
	 */
	private void loadInputEnviaMensaje(final UsuarioAdmin p_UsuarioAdmin,
			final Usuario p_Usuario) {
		try {
			ImputDialogCustom inputMensaje = new ImputDialogCustom(this);
			if (p_Usuario.getTipoUsuario() == TipoUsuario.Taxista)
				inputMensaje.setTitulo("Enviar Mensaje");
			else
				inputMensaje.setTitulo("Sugerencias");

			inputMensaje.setHint("Mensaje");
			inputMensaje.setMinLength(1);
			inputMensaje.isMultiLine(true);
			inputMensaje.setListenerResult(new IListenerResult() {

				@Override
				public void onProcessFinish(String p_Response) {
					if (p_Usuario.getTipoUsuario() == TipoUsuario.Taxista)
						guardaNotificacionTaxista(p_Usuario.getId(),
								p_Usuario.getTipoUsuario(),
								p_UsuarioAdmin.getId(), p_Response, "Mensaje",
								p_UsuarioAdmin.toString(), p_Usuario.toString());
					else
						guardaNotificacionTaxista(p_Usuario.getId(),
								p_Usuario.getTipoUsuario(),
								p_UsuarioAdmin.getId(), p_Response,
								"Sugerencia", Constantes.AppSistema.toString(),
								p_Usuario.toString());
				}
			});

			inputMensaje.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Taxista only: a masked input that accepts at least four characters; the confirmed text is
	 * sent as the new password.
	 */
	private void loadInputContrasenia() {
		if (tipoUsuario == TipoUsuario.Taxista) {
			ImputDialogCustom inputPassword = new ImputDialogCustom(this);
			inputPassword.setTitulo("Cambiar Contraseña");
			inputPassword.setHint("Nueva contraseña");
			inputPassword.isPassword(true);
			inputPassword.setMinLength(4);
			inputPassword.setListenerResult(new IListenerResult() {

				@Override
				public void onProcessFinish(String p_Response) {
					cambiaContraseniaTaxista(p_Response);
				}
			});

			inputPassword.show();
		}
	}

	/**
	 * Posts a notification and shows whether it was stored. Note which fields carry which names:
	 * p_NombreUsuario fills NombreDeUsuario, and p_NombreTaxista goes inside the one-element
	 * arrayIdTaxistas JSON together with p_IdUsuario. Success requires a JSON array whose first
	 * element has lastId > 0.
	 */
	private void guardaNotificacionTaxista(int p_IdUsuario,
			final TipoUsuario p_TipoUsuario, final int p_IdUsuarioAdmin,
			final String p_Mensaje, String p_Subject, String p_NombreUsuario,
			String p_NombreTaxista) {
		ServiciosController guardaNotificacion = new ServiciosController(this,
				UrlServicios.GUARDAR_NOTIFICACION, RequestMethod.POST);
		guardaNotificacion.setProgressDialogVisible(true);
		guardaNotificacion
				.setListenerResultMensajeError(new IListenerResultMensajeError() {

					@Override
					public void onError(String p_MensajeError) {
						Toast.makeText(MainActivity.this,
								"Error al enviar el mensaje", Toast.LENGTH_SHORT)
								.show();
					}
				});
		guardaNotificacion.setListenerResult(new IListenerResult() {

			@Override
			public void onProcessFinish(String p_Response) {
				boolean correcto = false;

				if (p_Response != null) {
					try {
						if (!p_Response.equals("[]")) {
							JSONArray result = new JSONArray(p_Response);

							if (result.length() > 0) {
								// Example: a reply of [{"lastId":57}] from a Taxista's message
								// leads to emitMSG(1000, adminId, CALL_CENTER, 0, text, 57); a
								// passenger's suggestion with the same reply only shows the
								// success toast.
								if (result.getJSONObject(0).getInt("lastId") > 0) {
									if (p_TipoUsuario == TipoUsuario.Taxista) {
										int idNotifica = result
												.getJSONObject(0).getInt(
														"lastId");
										emitMSG(1000, p_IdUsuarioAdmin,
												TipoDestino.CALL_CENTER, 0,
												p_Mensaje, idNotifica);
									}
									correcto = true;
								}
							}
						}
					} catch (JSONException e) {
					}
				}

				if (correcto) {
					Toast.makeText(MainActivity.this,
							"Mensaje enviado correctamente", Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(MainActivity.this,
							"No se pudo enviar el mensaje", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		// Builds the taxista array with a single object for the sender, sent as a JSON string
		// parameter.
		JSONArray Taxistas = new JSONArray();
		JSONObject Taxista = new JSONObject();
		try {
			Taxista.put("idTaxista", p_IdUsuario);
			Taxista.put("Nombre", p_NombreTaxista);
			Taxistas.put(Taxista);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("idUsuario", String
				.valueOf(p_IdUsuarioAdmin)));
		params.add(new BasicNameValuePair("NombreDeUsuario", p_NombreUsuario));
		params.add(new BasicNameValuePair("Mensaje", p_Mensaje));
		params.add(new BasicNameValuePair("Asunto", p_Subject));
		params.add(new BasicNameValuePair("arrayIdTaxistas", Taxistas
				.toString()));
		params.add(new BasicNameValuePair("Tipo", "2"));

		guardaNotificacion.execute(params);
	}

	/**
	 * Posts the device code and the new password. A JSON object reply shows its Message text. A
	 * "[]" reply, null, or a reply without Message shows the no-response toast. This controller is
	 * built without the activity and sets no progress dialog.
	 */
	private void cambiaContraseniaTaxista(String p_NewPassword) {
		ServiciosController cambiaPassword = new ServiciosController(
				UrlServicios.CAMBIAR_CONTRASENIA_TAXISTA, RequestMethod.POST);
		cambiaPassword
				.setListenerResultMensajeError(new IListenerResultMensajeError() {

					@Override
					public void onError(String p_MensajeError) {
						Toast.makeText(MainActivity.this,
								"Error al intentear actualizar la contraseña",
								Toast.LENGTH_SHORT).show();
					}
				});
		cambiaPassword.setListenerResult(new IListenerResult() {

			@Override
			public void onProcessFinish(String p_Response) {
				boolean correcto = false;
				String message = "";

				if (p_Response != null) {
					try {
						if (!p_Response.equals("[]")) {
							message = new JSONObject(p_Response)
									.getString("Message");
							correcto = true;
						}
					} catch (JSONException e) {
					}
				}

				if (correcto)
					Toast.makeText(MainActivity.this, message,
							Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(MainActivity.this,
							"No se obtuvo respuesta del servidor",
							Toast.LENGTH_SHORT).show();
			}
		});

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("IMEI", sIMEI));
		params.add(new BasicNameValuePair("Password", p_NewPassword));

		cambiaPassword.execute(params);
	}

	/**
	 * Posts an SOS with the device code and map coordinates, using service id 0. A non-empty reply
	 * is read as the alert id. For a Taxista, a positive id forwards the alert to nearby drivers,
	 * and any other id shows an error toast. A phone call intent follows every non-empty reply,
	 * for passengers too.
	 */
	private void generarAlertaSOS() {
		ServiciosController enviarMensajeSOS = new ServiciosController(this,
				UrlServicios.GENERA_ALERTA_SOS, RequestMethod.POST);
		enviarMensajeSOS.setProgressDialogVisible(true);
		// The position is read once and used for the alert parameters and again in the callback
		// for the nearby-taxis search, so both use the same point. Without a map position no
		// alert is sent and only a toast appears.
		final LatLng geoPoint = _TrackingFragment.getPosicionMapa();
		if (geoPoint == null) {
			Toast.makeText(this, "No se pudo obtener su posición",
					Toast.LENGTH_SHORT).show();
			return;
		}
		enviarMensajeSOS.setListenerResult(new IListenerResult() {

			@Override
			public void onProcessFinish(String p_Response) {
				if (p_Response != null && !p_Response.equals("")) {
					int idSOS = 0;
					try {
						// Example: a reply of "42" gives id 42; a non-numeric reply keeps 0, which
						// for a Taxista only shows the error toast before the call.
						idSOS = Integer.valueOf(p_Response);
					} catch (NumberFormatException e) {
					}

					if (tipoUsuario == TipoUsuario.Taxista) {
						if (idSOS > 0)
							obtieneTaxistasCercanos(idSOS, usuario,
									geoPoint.latitude,
									geoPoint.longitude);
						else
							Toast.makeText(MainActivity.this,
									"Error al generar la alerta de SOS",
									Toast.LENGTH_SHORT).show();
					}

					startActivity(new Intent(Intent.ACTION_CALL, Uri
							.parse("tel:911")));
				}
			}
		});

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("IMEI", sIMEI));
		params.add(new BasicNameValuePair("Latitud", String.valueOf(geoPoint
				.latitude)));
		params.add(new BasicNameValuePair("Longitud", String.valueOf(geoPoint
				.longitude)));
		params.add(new BasicNameValuePair("idServicio", "0"));

		enviarMensajeSOS.execute(params);
	}

	/**
	 * Clears the stored preferences. With a tracking fragment present it then saves the last map
	 * position, stops PositionService and SocketIOService, and finishes. Only a Taxista with
	 * p_LogOfApi true waits for the server log-off first, and then finishes whether that succeeds
	 * or fails. With no tracking fragment it finishes at once.
	 */
	private void logOffApp(boolean p_LogOfApi) {
		utileriasPreferences.ClearPreferencias();

		// Guarda posicion actual
		if (_TrackingFragment != null) {
			LatLng lastPosition = _TrackingFragment.getPosicionMapa();
			JSONObject positionJson = new JSONObject();

			try {
				// Without a map position "{}" is stored, which PositionService skips.
				if (lastPosition != null) {
					positionJson.put("Lat", lastPosition.latitude);
					positionJson.put("Lon", lastPosition.longitude);
				}
			} catch (JSONException e) {
			}

			// Saved after ClearPreferencias, so the last known position survives the clearing done
			// just above.
			utileriasPreferences.GuardarPreferencia("LastKnowPosition",
					positionJson.toString());

			// Detener servicio de tracking
			this.getApplicationContext().stopService(
					new Intent(this.getApplicationContext(),
							PositionService.class));
			this.getApplicationContext().stopService(
					new Intent(this.getApplicationContext(),
							SocketIOService.class));

			// The drawer's close entry passes true; the tracking fragment's own listener passes
			// false and skips the server request.
			if (tipoUsuario == TipoUsuario.Taxista && p_LogOfApi) {
				ServiciosController logOff = new ServiciosController(this,
						UrlServicios.LOGOFF_APP, RequestMethod.POST);
				logOff.setProgressDialogVisible(true);
				logOff.setListenerResult(new IListenerResult() {

					@Override
					public void onProcessFinish(String p_Response) {
						finish();
					}
				});
				logOff.setListenerResultMensajeError(new IListenerResultMensajeError() {

					@Override
					public void onError(String p_MensajeError) {
						finish();
					}
				});

				// Status "0" is sent with the device code on log-off.
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("IMEI", sIMEI));
				params.add(new BasicNameValuePair("Status", "0"));
				logOff.execute(params);
			} else
				finish();
		} else
			finish();
	}

	/**
	 * Opens the profile sub-screen chosen on the profile page. Save and back on the general and
	 * password screens both rebuild the profile fragment. The field keeps the last fragment built,
	 * and it is what gets shown after the switch.
	 */
	public class ListenerFragments implements IListenerSelectedItemFragment {
		Fragment fragmentProfile = null;

		@Override
		public void onSelectedItem(Profile p_Profile) {
			switch (p_Profile) {
				case General : {
					ProfileFragment _ProfileFragment = new ProfileFragment();

					_ProfileFragment
							.setListenerSaveResult(new IListenerSaveResult() {

								@Override
								public void onSave() {
									fragmentProfile = getPerfilFragment();
									ReplaceFragment(fragmentProfile);
								}
							});

					_ProfileFragment
							.setListenerBackResult(new IListenerBackResult() {

								@Override
								public void OnBackResult() {
									fragmentProfile = getPerfilFragment();
									ReplaceFragment(fragmentProfile);
								}
							});
					fragmentProfile = _ProfileFragment;
					break;
				}
				// The password screen reports save and back in the same way as the general
				// profile: each rebuilds the profile page.
				case CambiarContrasena : {
					ActualizarContraseniaFragment _ActualizarContraseniaFragment = new ActualizarContraseniaFragment();

					_ActualizarContraseniaFragment
							.setListenerSaveResult(new IListenerSaveResult() {

								@Override
								public void onSave() {
									fragmentProfile = getPerfilFragment();
									ReplaceFragment(fragmentProfile);
								}
							});

					_ActualizarContraseniaFragment
							.setListenerBackResult(new IListenerBackResult() {

								@Override
								public void OnBackResult() {
									fragmentProfile = getPerfilFragment();
									ReplaceFragment(fragmentProfile);
								}
							});
					fragmentProfile = _ActualizarContraseniaFragment;
					break;
				}
				// The contacts list wires its own back handling inside getContactosFragment.
				case Contactos : {
					fragmentProfile = getContactosFragment();
					break;
				}
				default :
					break;
			}
			ReplaceFragment(fragmentProfile);
		}
	}

	/**
	 * Passes the tapped drawer position to selectItem, which looks up the entry in items.
	 */
	private class DrawerItemClickListener implements
			AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			selectItem(position);
		}
	}

	/**
	 * @param p_IdSOS
	 *            (id de la accion de sos)
	 * @param p_Sender
	 *            (usuario que emitio el sos)
	 * @param p_Latitud
	 *            (latitud de la posicion que emitio el sos)
	 * @param p_Longitud
	 *            (longitud de la posicion que emitio el sos)
	 */
	private void obtieneTaxistasCercanos(final int p_IdSOS,
			final Usuario p_Sender, final double p_Latitud,
			final double p_Longitud) {
		// Asks for taxis around the SOS position without a progress dialog. It collects every
		// feature id except the current user's own, and broadcasts the SOS to them. Example: ids
		// 4, 9 and 12 with own id 9 give [4,12], the toast "Alerta enviada a 2 unidad(es)", and
		// one emitSOS call.
		ServiciosController taxisCercanos = new ServiciosController(this,
				UrlServicios.TAXIS_CERCANOS);
		taxisCercanos.setProgressDialogVisible(false);
		taxisCercanos.setListenerResult(new IListenerResult() {

			@Override
			public void onProcessFinish(String p_Response) {
				try {
					JSONObject jsonTaxistas = new JSONObject(p_Response);
					JSONArray oFeatures = jsonTaxistas.getJSONArray("features");
					int num = 0;
					JSONArray jsonArray = new JSONArray();
					// The sender is turned into JSON text with Gson and parsed back into a
					// JSONObject so it can travel as a string extra.
					JSONObject jsonSender = new JSONObject(new Gson()
							.toJson(p_Sender));

					if (oFeatures.length() > 0) {
						for (int i = 0; i < oFeatures.length(); i++) {
							JSONObject oProperties = oFeatures
									.getJSONObject(i).getJSONObject(
											"properties");

							if (oProperties.getInt("_id") != usuario.getId()) {
								jsonArray.put(oProperties.getInt("_id"));
								num++;
							}
						}
					}

					// With no other taxi found, nothing is broadcast and only a toast appears; a
					// parse failure shows nothing.
					if (num != 0) {
						Toast.makeText(
								MainActivity.this,
								"Alerta enviada a " + String.valueOf(num)
										+ " unidad(es)", Toast.LENGTH_SHORT)
								.show();
						emitSOS(jsonArray, jsonSender, p_Latitud, p_Longitud,
								p_IdSOS);
					} else
						Toast.makeText(MainActivity.this,
								"No hay unidades cercanas de su ubicaci\u00f3n",
								Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		taxisCercanos.execute(p_Latitud, p_Longitud);
	}

	/**
	 * @param p_IdMsg
	 *            (id del mensaje a enviar)
	 * @param p_nIdDestino
	 *            (id de la unidad a la que se enviara el mensaje)
	 * @param p_nTipoDestino
	 *            (tipo del destino)
	 * @param p_nIdServicio
	 *            (id del servicio a la que esta asociada esta peticion)
	 * @param p_Message
	 *            (mensaje a enviar)
	 * @param p_IdNotificacion
	 *            (Id de la notificación)
	 */
	private void emitMSG(int p_IdMsg, int p_nIdDestino,
			TipoDestino p_nTipoDestino, int p_nIdServicio, String p_Message,
			int p_IdNotificacion) {
		try {
			// Sends the message as a local broadcast; a receiver registered for this action has to
			// read these exact extra keys. Note that "sMensaje" carries the integer message id and
			// "idMsg" carries the notification id, and the destination type travels as a
			// TipoDestino ordinal.
			Intent intent = new Intent("SocketIOService-emitMSG");
			intent.putExtra("sMensaje", p_IdMsg);
			intent.putExtra("nDestino", p_nIdDestino);
			intent.putExtra("TipoDest", p_nTipoDestino.ordinal());
			intent.putExtra("nServicio", p_nIdServicio);
			intent.putExtra("message", p_Message);
			intent.putExtra("idMsg", p_IdNotificacion);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param p_Destinos
	 *            (array de todos los taxistas destino)
	 * @param p_Sender
	 *            (objeto con la información de la persona que solicito la
	 *            alerta)
	 * @param p_Latitud
	 *            (latitud de la posicion de donde fue disparado la alerta)
	 * @param p_Longitud
	 *            (longitud de la posicion de donde fue disparado la alerta)
	 * @param p_IdSOS
	 *            (id de la accion de sos)
	 */
	private void emitSOS(JSONArray p_Destinos, JSONObject p_Sender,
			double p_Latitud, double p_Longitud, int p_IdSOS) {
		try {
			// Sends the SOS as a local broadcast: the destination ids and the sender travel as
			// JSON strings, the coordinates as doubles and the alert id as an int.
			Intent intent = new Intent("SocketIOService-emitSOS");
			intent.putExtra("aDestinos", p_Destinos.toString());
			intent.putExtra("oSender", p_Sender.toString());
			intent.putExtra("nLatitud", p_Latitud);
			intent.putExtra("nLongitud", p_Longitud);
			intent.putExtra("nIdSos", p_IdSOS);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
