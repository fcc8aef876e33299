/*
 * JavaSystemTray: native side of com.pellabex.systemtrayfx. A tray icon (GtkStatusIcon, shown in
 * an XEmbed tray) with a GtkMenu, small message windows, and logind power events passed to the
 * Java trays.
 *
 * Threading: all GTK work runs on the thread that runs the default GLib main context. If a
 * display is already open when the library starts (JavaFX has initialised GTK), that is the
 * JavaFX thread; otherwise the library starts a GTK thread of its own. JNI calls never touch GTK:
 * they copy their arguments into an Op and queue it with g_idle_add_full, so they return at once
 * and the operations run in the order they were queued, whatever thread queued them. Structures
 * handed to Java are allocated by the JNI call; their widgets are made by the queued operation.
 */
#define G_LOG_DOMAIN "JavaSystemTray"
#define GDK_DISABLE_DEPRECATION_WARNINGS /* GtkStatusIcon and gtk_menu_popup are deprecated */

#include <gtk/gtk.h>
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <string.h>

#define PTR(p) ((void *)(intptr_t)(p))
#define JPTR(p) ((jlong)(intptr_t)(p))

#define CHECK_MARK "\xe2\x9c\x93 " /* "✓ " */
#define MENU_IMAGE_SIZE 16
#define MESSAGE_IMAGE_SIZE 48
#define MESSAGE_SECONDS 5
#define MESSAGE_MARGIN 8

typedef struct {
	GtkStatusIcon *icon; /* NULL until the queued alloc has run, and after dealloc */
	GtkWidget *menu;     /* the GtkMenu of setMenu; owned by its Menu */
	jweak obj;           /* the Java SystemTrayFX */
	gint released;       /* set by the first dealloc */
} Tray;

typedef struct {
	GtkWidget *menu;
	gint count; /* items added minus items removed, counted as the calls come in */
} Menu;

typedef struct {
	GtkWidget *widget; /* our reference keeps it alive while out of any menu */
	GtkWidget *label;  /* NULL for a separator */
	GtkWidget *image;
	char *title;
	gboolean checked;
	GdkPixbuf *on_image, *off_image;
	jweak obj; /* the Java MenuItemFX; NULL for a separator */
} Item;

/* One queued GTK operation and its copied arguments. */
typedef struct Op Op;
struct Op {
	void (*run)(Op *op);
	void *target; /* the Tray, Menu or Item worked on */
	void *other;  /* a second structure, if any */
	int num;
	char *text[2];
	GBytes *bytes;
};

static JavaVM *jvm;
static jmethodID handle_shutdown_event; /* SystemTrayFX.handleShutdownEvent(int) */
static jmethodID on_action;             /* MenuItemFX.onAction() */
static GList *trays;                    /* live Trays; used only on the GTK thread */

/* ---- helpers ---- */

static JNIEnv *get_env(void)
{
	JNIEnv *env = NULL;

	/* Our own GTK thread is attached on first use; the JavaFX thread already is. */
	if ((*jvm)->GetEnv(jvm, (void **)&env, JNI_VERSION_1_8) == JNI_EDETACHED)
		(*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL);
	return env;
}

/* Calls a void Java method from the GTK thread; a thrown exception is printed and cleared. */
static void call_java(jweak weak, jmethodID method, jint arg)
{
	JNIEnv *env = get_env();
	jobject obj;

	if (env == NULL || weak == NULL || method == NULL)
		return;
	obj = (*env)->NewLocalRef(env, weak);
	if (obj == NULL) /* already collected */
		return;
	(*env)->CallVoidMethod(env, obj, method, arg); /* a ()V method ignores arg */
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionDescribe(env);
	(*env)->DeleteLocalRef(env, obj);
}

static char *dup_string(JNIEnv *env, jstring s)
{
	const char *chars;
	char *copy;

	if (s == NULL)
		return NULL;
	chars = (*env)->GetStringUTFChars(env, s, NULL);
	copy = g_strdup(chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return copy;
}

static GBytes *dup_bytes(JNIEnv *env, jbyteArray array)
{
	jsize length;
	guint8 *data;

	if (array == NULL)
		return NULL;
	length = (*env)->GetArrayLength(env, array);
	data = g_malloc(length);
	(*env)->GetByteArrayRegion(env, array, 0, length, (jbyte *)data);
	return g_bytes_new_take(data, length);
}

/* Decodes image bytes (PNG or any format gdk-pixbuf knows), scaled down to fit size if size > 0. */
static GdkPixbuf *load_pixbuf(GBytes *bytes, int size)
{
	GdkPixbufLoader *loader;
	GdkPixbuf *pixbuf = NULL, *scaled;
	int width, height;

	if (bytes == NULL || g_bytes_get_size(bytes) == 0)
		return NULL;
	loader = gdk_pixbuf_loader_new();
	/* A failed write closes the loader itself. */
	if (gdk_pixbuf_loader_write_bytes(loader, bytes, NULL) && gdk_pixbuf_loader_close(loader, NULL))
		pixbuf = gdk_pixbuf_loader_get_pixbuf(loader);
	if (pixbuf != NULL)
		g_object_ref(pixbuf);
	g_object_unref(loader);
	if (pixbuf == NULL || size <= 0)
		return pixbuf;
	width = gdk_pixbuf_get_width(pixbuf);
	height = gdk_pixbuf_get_height(pixbuf);
	if (width <= size && height <= size)
		return pixbuf;
	if (width >= height)
		scaled = gdk_pixbuf_scale_simple(pixbuf, size, MAX(1, height * size / width), GDK_INTERP_BILINEAR);
	else
		scaled = gdk_pixbuf_scale_simple(pixbuf, MAX(1, width * size / height), size, GDK_INTERP_BILINEAR);
	g_object_unref(pixbuf);
	return scaled;
}

static void detach(GtkWidget *widget)
{
	GtkWidget *parent = gtk_widget_get_parent(widget);

	if (parent != NULL)
		gtk_container_remove(GTK_CONTAINER(parent), widget);
}

/* ---- the operation queue ---- */

static gboolean run_op(gpointer data)
{
	Op *op = data;

	op->run(op);
	g_free(op->text[0]);
	g_free(op->text[1]);
	if (op->bytes != NULL)
		g_bytes_unref(op->bytes);
	g_free(op);
	return G_SOURCE_REMOVE;
}

static Op *new_op(void (*run)(Op *), void *target)
{
	Op *op = g_new0(Op, 1);

	op->run = run;
	op->target = target;
	return op;
}

/* Idle sources of one priority run in the order they were added. */
static void queue(Op *op)
{
	g_idle_add_full(G_PRIORITY_DEFAULT, run_op, op, NULL);
}

/* ---- start-up and power events ---- */

static void power_signal(GDBusConnection *bus, const gchar *sender, const gchar *path,
		const gchar *interface, const gchar *signal, GVariant *params, gpointer unused)
{
	gboolean starting;
	jint event;
	GList *copy, *l;

	if (!g_variant_is_of_type(params, G_VARIANT_TYPE("(b)")))
		return;
	g_variant_get(params, "(b)", &starting);
	if (strcmp(signal, "PrepareForSleep") == 0)
		event = starting ? 1 : 2; /* suspend : resume */
	else if (starting)
		event = 0; /* shutdown */
	else
		return; /* a cancelled shutdown */
	/* A Java handler may run a nested main loop that changes the list; Trays are never freed. */
	copy = g_list_copy(trays);
	for (l = copy; l != NULL; l = l->next)
		if (g_list_find(trays, l->data) != NULL)
			call_java(((Tray *)l->data)->obj, handle_shutdown_event, event);
	g_list_free(copy);
}

static void power_subscribe(Op *op)
{
	static const char *members[] = { "PrepareForSleep", "PrepareForShutdown" };
	GError *error = NULL;
	GDBusConnection *bus = g_bus_get_sync(G_BUS_TYPE_SYSTEM, NULL, &error);
	int i;

	if (bus == NULL) {
		g_debug("no system bus, no power events: %s", error->message);
		g_error_free(error);
		return;
	}
	/* Losing the bus must not end the program, GDBus's default for bus connections. */
	g_dbus_connection_set_exit_on_close(bus, FALSE);
	/* Any sender; the connection and subscriptions last as long as the process. */
	for (i = 0; i < 2; i++)
		g_dbus_connection_signal_subscribe(bus, NULL, "org.freedesktop.login1.Manager", members[i],
				"/org/freedesktop/login1", NULL, G_DBUS_SIGNAL_FLAGS_NONE, power_signal, NULL, NULL);
}

static void *gtk_thread(void *unused)
{
	gdk_set_allowed_backends("x11"); /* GtkStatusIcon needs an X11 (XEmbed) tray */
	if (!gtk_init_check(NULL, NULL)) {
		g_warning("cannot open display; no tray");
		return NULL;
	}
	gtk_main();
	return NULL;
}

static void init(void)
{
	pthread_t thread;

	/* No display open yet means nobody runs GTK: run it here. */
	if (gdk_display_get_default() == NULL && pthread_create(&thread, NULL, gtk_thread, NULL) == 0)
		pthread_detach(thread);
	queue(new_op(power_subscribe, NULL));
}

/* Every class may be used first, so each entry point starts the library if needed. */
static void ensure_init(void)
{
	static pthread_once_t once = PTHREAD_ONCE_INIT;

	pthread_once(&once, init);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	jvm = vm;
	return JNI_VERSION_1_8;
}

/* ---- SystemTrayFX ---- */

static void tray_popup(GtkStatusIcon *icon, guint button, guint time, gpointer data)
{
	Tray *tray = data;

	if (tray->menu != NULL)
		gtk_menu_popup(GTK_MENU(tray->menu), NULL, NULL, gtk_status_icon_position_menu, icon, button, time);
}

static void tray_activate(GtkStatusIcon *icon, gpointer data)
{
	tray_popup(icon, 0, gtk_get_current_event_time(), data);
}

static void tray_alloc(Op *op)
{
	Tray *tray = op->target;

	tray->icon = gtk_status_icon_new();
	gtk_status_icon_set_tooltip_text(tray->icon, op->text[0]);
	g_signal_connect(tray->icon, "popup-menu", G_CALLBACK(tray_popup), tray);
	g_signal_connect(tray->icon, "activate", G_CALLBACK(tray_activate), tray);
	trays = g_list_append(trays, tray);
}

static void tray_dealloc(Op *op)
{
	Tray *tray = op->target;
	JNIEnv *env = get_env();

	trays = g_list_remove(trays, tray);
	g_clear_object(&tray->icon);
	tray->menu = NULL;
	(*env)->DeleteWeakGlobalRef(env, tray->obj);
	tray->obj = NULL;
	/* The Tray itself is kept: release() and finalize() both call dealloc with it. */
}

static void tray_set_menu(Op *op)
{
	Tray *tray = op->target;
	Menu *menu = op->other;

	if (tray->icon != NULL)
		tray->menu = menu != NULL ? menu->menu : NULL;
}

static void tray_set_icon(Op *op)
{
	Tray *tray = op->target;
	GdkPixbuf *pixbuf;

	if (tray->icon == NULL)
		return;
	pixbuf = load_pixbuf(op->bytes, 0); /* GtkStatusIcon scales it to the tray */
	if (pixbuf != NULL) {
		gtk_status_icon_set_from_pixbuf(tray->icon, pixbuf);
		g_object_unref(pixbuf);
	}
}

static gboolean message_close(gpointer window)
{
	gtk_widget_destroy(window);
	return G_SOURCE_REMOVE;
}

/* An undecorated window at the top right of the primary monitor that closes itself. */
static void tray_message(Op *op)
{
	Tray *tray = op->target;
	GdkDisplay *display = gdk_display_get_default();
	GdkMonitor *monitor;
	GtkWidget *window, *box, *texts, *label;
	GdkPixbuf *pixbuf;
	GdkRectangle area;
	GtkRequisition size;
	char *markup;

	if (tray->icon == NULL)
		return;
	window = gtk_window_new(GTK_WINDOW_POPUP);
	gtk_container_set_border_width(GTK_CONTAINER(window), 12);
	box = gtk_box_new(GTK_ORIENTATION_HORIZONTAL, 12);
	gtk_container_add(GTK_CONTAINER(window), box);
	pixbuf = load_pixbuf(op->bytes, MESSAGE_IMAGE_SIZE);
	if (pixbuf != NULL) {
		gtk_box_pack_start(GTK_BOX(box), gtk_image_new_from_pixbuf(pixbuf), FALSE, FALSE, 0);
		g_object_unref(pixbuf);
	}
	texts = gtk_box_new(GTK_ORIENTATION_VERTICAL, 4);
	gtk_box_pack_start(GTK_BOX(box), texts, TRUE, TRUE, 0);
	if (op->text[0] != NULL) {
		label = gtk_label_new(NULL);
		markup = g_markup_printf_escaped("<b>%s</b>", op->text[0]);
		gtk_label_set_markup(GTK_LABEL(label), markup);
		g_free(markup);
		gtk_label_set_xalign(GTK_LABEL(label), 0);
		gtk_box_pack_start(GTK_BOX(texts), label, FALSE, FALSE, 0);
	}
	label = gtk_label_new(op->text[1]);
	gtk_label_set_line_wrap(GTK_LABEL(label), TRUE);
	gtk_label_set_max_width_chars(GTK_LABEL(label), 40);
	gtk_label_set_xalign(GTK_LABEL(label), 0);
	gtk_box_pack_start(GTK_BOX(texts), label, FALSE, FALSE, 0);
	gtk_widget_show_all(box);

	monitor = gdk_display_get_primary_monitor(display);
	if (monitor == NULL)
		monitor = gdk_display_get_monitor(display, 0);
	gdk_monitor_get_workarea(monitor, &area);
	/* At least its natural width, so that wrapped text does not make it tall and narrow. */
	gtk_widget_get_preferred_size(window, NULL, &size);
	gtk_widget_set_size_request(window, size.width, -1);
	gtk_window_move(GTK_WINDOW(window), area.x + area.width - size.width - MESSAGE_MARGIN,
			area.y + MESSAGE_MARGIN);
	gtk_widget_show(window);
	g_timeout_add_seconds(MESSAGE_SECONDS, message_close, window);
}

JNIEXPORT void JNICALL Java_com_pellabex_systemtrayfx_SystemTrayFX_initEnv(JNIEnv *env, jclass cls)
{
	handle_shutdown_event = (*env)->GetMethodID(env, cls, "handleShutdownEvent", "(I)V");
	ensure_init();
}

JNIEXPORT jlong JNICALL Java_com_pellabex_systemtrayfx_SystemTrayFX_alloc(JNIEnv *env, jobject obj, jstring title)
{
	Tray *tray = g_new0(Tray, 1);
	Op *op = new_op(tray_alloc, tray);

	ensure_init();
	tray->obj = (*env)->NewWeakGlobalRef(env, obj);
	op->text[0] = dup_string(env, title);
	queue(op);
	return JPTR(tray);
}

JNIEXPORT void JNICALL Java_com_pellabex_systemtrayfx_SystemTrayFX_dealloc(JNIEnv *env, jobject obj, jlong pointer)
{
	Tray *tray = PTR(pointer);

	/* Only the first call does anything. */
	if (tray != NULL && g_atomic_int_compare_and_exchange(&tray->released, 0, 1))
		queue(new_op(tray_dealloc, tray));
}

JNIEXPORT void JNICALL Java_com_pellabex_systemtrayfx_SystemTrayFX_setMenu(JNIEnv *env, jobject obj,
		jlong trayPointer, jlong menuPointer)
{
	Op *op = new_op(tray_set_menu, PTR(trayPointer));

	op->other = PTR(menuPointer);
	queue(op);
}

JNIEXPORT void JNICALL Java_com_pellabex_systemtrayfx_SystemTrayFX_setIcon(JNIEnv *env, jobject obj,
		jlong pointer, jbyteArray bytes)
{
	Op *op = new_op(tray_set_icon, PTR(pointer));

	op->bytes = dup_bytes(env, bytes);
	queue(op);
}

/* uuid and info are not shown. */
JNIEXPORT void JNICALL Java_com_pellabex_systemtrayfx_SystemTrayFX_displayMessage(JNIEnv *env, jobject obj,
		jlong pointer, jstring uuid, jstring title, jstring info, jstring message, jbyteArray imageData)
{
	Op *op = new_op(tray_message, PTR(pointer));

	op->text[0] = dup_string(env, title);
	op->text[1] = dup_string(env, message);
	op->bytes = dup_bytes(env, imageData);
	queue(op);
}

/* ---- MenuFX ---- */

static void menu_alloc(Op *op)
{
	Menu *menu = op->target;

	menu->menu = g_object_ref_sink(gtk_menu_new());
}

/* Inserts op->other at op->num, or appends it when op->num is -1. */
static void menu_insert(Op *op)
{
	Menu *menu = op->target;
	Item *item = op->other;

	detach(item->widget);
	gtk_menu_shell_insert(GTK_MENU_SHELL(menu->menu), item->widget, op->num);
}

/* Removes op->other, or the item at op->num when op->other is NULL. */
static void menu_remove(Op *op)
{
	Menu *menu = op->target;
	Item *item = op->other;
	GList *children = NULL;
	GtkWidget *child;

	if (item != NULL) {
		child = item->widget;
	} else {
		children = gtk_container_get_children(GTK_CONTAINER(menu->menu));
		child = g_list_nth_data(children, op->num);
	}
	if (child != NULL && gtk_widget_get_parent(child) == menu->menu)
		gtk_container_remove(GTK_CONTAINER(menu->menu), child);
	g_list_free(children);
}

static void menu_dealloc(Op *op)
{
	Menu *menu = op->target;
	GList *children = gtk_container_get_children(GTK_CONTAINER(menu->menu));
	GList *l;

	/* Items left in the menu belong to their MenuItemFX and must survive it. */
	for (l = children; l != NULL; l = l->next)
		detach(l->data);
	g_list_free(children);
	for (l = trays; l != NULL; l = l->next)
		if (((Tray *)l->data)->menu == menu->menu)
			((Tray *)l->data)->menu = NULL;
	gtk_widget_destroy(menu->menu);
	g_object_unref(menu->menu);
	g_free(menu);
}

JNIEXPORT jlong JNICALL Java_com_pellabex_systemtrayfx_MenuFX_alloc(JNIEnv *env, jobject obj)
{
	Menu *menu = g_new0(Menu, 1);

	ensure_init();
	queue(new_op(menu_alloc, menu));
	return JPTR(menu);
}

JNIEXPORT void JNICALL Java_com_pellabex_systemtrayfx_MenuFX_dealloc(JNIEnv *env, jobject obj, jlong pointer)
{
	queue(new_op(menu_dealloc, PTR(pointer)));
}

JNIEXPORT void JNICALL Java_com_pellabex_systemtrayfx_MenuFX_insertItem(JNIEnv *env, jobject obj,
		jlong menuPointer, jlong menuItemPointer, jint index)
{
	Menu *menu = PTR(menuPointer);
	Op *op = new_op(menu_insert, menu);

	op->other = PTR(menuItemPointer);
	op->num = index;
	g_atomic_int_inc(&menu->count);
	queue(op);
}

JNIEXPORT void JNICALL Java_com_pellabex_systemtrayfx_MenuFX_addItem(JNIEnv *env, jobject obj,
		jlong menuPointer, jlong menuItemPointer)
{
	Java_com_pellabex_systemtrayfx_MenuFX_insertItem(env, obj, menuPointer, menuItemPointer, -1);
}

JNIEXPORT void JNICALL Java_com_pellabex_systemtrayfx_MenuFX_removeItem(JNIEnv *env, jobject obj,
		jlong menuPointer, jlong menuItemPointer)
{
	Menu *menu = PTR(menuPointer);
	Op *op = new_op(menu_remove, menu);

	op->other = PTR(menuItemPointer);
	g_atomic_int_add(&menu->count, -1);
	queue(op);
}

JNIEXPORT void JNICALL Java_com_pellabex_systemtrayfx_MenuFX_removeItemAtIndex(JNIEnv *env, jobject obj,
		jlong menuPointer, jint index)
{
	Menu *menu = PTR(menuPointer);
	Op *op = new_op(menu_remove, menu);

	op->num = index;
	g_atomic_int_add(&menu->count, -1);
	queue(op);
}

JNIEXPORT jint JNICALL Java_com_pellabex_systemtrayfx_MenuFX_getItemCount(JNIEnv *env, jobject obj, jlong pointer)
{
	return g_atomic_int_get(&((Menu *)PTR(pointer))->count);
}

/* ---- MenuItemFX ---- */

/* Shows the title, and the on or off image for the checked state, or a check mark when checked. */
static void item_update(Item *item)
{
	GdkPixbuf *image = item->checked ? item->on_image : item->off_image;
	gboolean mark = item->checked && item->on_image == NULL;
	char *text = g_strconcat(mark ? CHECK_MARK : "", item->title != NULL ? item->title : "", NULL);

	gtk_label_set_text(GTK_LABEL(item->label), text);
	g_free(text);
	gtk_image_set_from_pixbuf(GTK_IMAGE(item->image), image);
	gtk_widget_set_visible(item->image, image != NULL);
}

static void item_activate(GtkMenuItem *widget, gpointer data)
{
	call_java(((Item *)data)->obj, on_action, 0);
}

static void item_alloc(Op *op)
{
	Item *item = op->target;
	GtkWidget *box = gtk_box_new(GTK_ORIENTATION_HORIZONTAL, 6);

	item->widget = g_object_ref_sink(gtk_menu_item_new());
	item->image = gtk_image_new();
	item->label = gtk_label_new(NULL);
	gtk_box_pack_start(GTK_BOX(box), item->image, FALSE, FALSE, 0);
	gtk_box_pack_start(GTK_BOX(box), item->label, FALSE, FALSE, 0);
	gtk_container_add(GTK_CONTAINER(item->widget), box);
	gtk_widget_show_all(item->widget);
	item_update(item);
	g_signal_connect(item->widget, "activate", G_CALLBACK(item_activate), item);
}

static void separator_alloc(Op *op)
{
	Item *item = op->target;

	item->widget = g_object_ref_sink(gtk_separator_menu_item_new());
	gtk_widget_show(item->widget);
}

static void item_dealloc(Op *op)
{
	Item *item = op->target;
	JNIEnv *env = get_env();

	gtk_widget_destroy(item->widget); /* also takes it out of its menu */
	g_object_unref(item->widget);
	g_clear_object(&item->on_image);
	g_clear_object(&item->off_image);
	g_free(item->title);
	if (item->obj != NULL)
		(*env)->DeleteWeakGlobalRef(env, item->obj);
	g_free(item);
}

static void item_set_title(Op *op)
{
	Item *item = op->target;

	if (item->label == NULL)
		return;
	g_free(item->title);
	item->title = op->text[0];
	op->text[0] = NULL;
	item_update(item);
}

static void item_set_enabled(Op *op)
{
	gtk_widget_set_sensitive(((Item *)op->target)->widget, op->num);
}

static void item_set_checked(Op *op)
{
	Item *item = op->target;

	if (item->label == NULL)
		return;
	item->checked = op->num;
	item_update(item);
}

/* op->num is 1 for the on image, 0 for the off image. */
static void item_set_image(Op *op)
{
	Item *item = op->target;
	GdkPixbuf **image = op->num ? &item->on_image : &item->off_image;

	if (item->label == NULL)
		return;
	g_clear_object(image);
	*image = load_pixbuf(op->bytes, MENU_IMAGE_SIZE);
	item_update(item);
}

JNIEXPORT jlong JNICALL Java_com_pellabex_systemtrayfx_MenuItemFX_allocSeparator(JNIEnv *env, jclass cls)
{
	Item *item = g_new0(Item, 1);

	ensure_init();
	queue(new_op(separator_alloc, item));
	return JPTR(item);
}

JNIEXPORT jlong JNICALL Java_com_pellabex_systemtrayfx_MenuItemFX_alloc(JNIEnv *env, jobject obj)
{
	Item *item = g_new0(Item, 1);

	ensure_init();
	if (on_action == NULL) {
		/* From MenuItemFX itself, so that calls dispatch to overrides such as OnOffMenuItemFX's. */
		jclass cls = (*env)->FindClass(env, "com/pellabex/systemtrayfx/MenuItemFX");
		on_action = (*env)->GetMethodID(env, cls, "onAction", "()V");
		(*env)->DeleteLocalRef(env, cls);
	}
	/* Weak, so the Java item can still be collected and finalized. */
	item->obj = (*env)->NewWeakGlobalRef(env, obj);
	queue(new_op(item_alloc, item));
	return JPTR(item);
}

JNIEXPORT void JNICALL Java_com_pellabex_systemtrayfx_MenuItemFX_dealloc(JNIEnv *env, jobject obj, jlong pointer)
{
	queue(new_op(item_dealloc, PTR(pointer)));
}

JNIEXPORT void JNICALL Java_com_pellabex_systemtrayfx_MenuItemFX_setTitle(JNIEnv *env, jobject obj,
		jlong pointer, jstring title)
{
	Op *op = new_op(item_set_title, PTR(pointer));

	op->text[0] = dup_string(env, title);
	queue(op);
}

JNIEXPORT void JNICALL Java_com_pellabex_systemtrayfx_MenuItemFX_setEnabled(JNIEnv *env, jobject obj,
		jlong pointer, jboolean enabled)
{
	Op *op = new_op(item_set_enabled, PTR(pointer));

	op->num = enabled;
	queue(op);
}

JNIEXPORT void JNICALL Java_com_pellabex_systemtrayfx_MenuItemFX_setChecked(JNIEnv *env, jobject obj,
		jlong pointer, jboolean checked)
{
	Op *op = new_op(item_set_checked, PTR(pointer));

	op->num = checked;
	queue(op);
}

JNIEXPORT void JNICALL Java_com_pellabex_systemtrayfx_MenuItemFX_setOnCheckedImage(JNIEnv *env, jobject obj,
		jlong pointer, jbyteArray imageData)
{
	Op *op = new_op(item_set_image, PTR(pointer));

	op->num = 1;
	op->bytes = dup_bytes(env, imageData);
	queue(op);
}

JNIEXPORT void JNICALL Java_com_pellabex_systemtrayfx_MenuItemFX_setOffCheckedImage(JNIEnv *env, jobject obj,
		jlong pointer, jbyteArray imageData)
{
	Op *op = new_op(item_set_image, PTR(pointer));

	op->num = 0;
	op->bytes = dup_bytes(env, imageData);
	queue(op);
}
