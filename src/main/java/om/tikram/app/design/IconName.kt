package om.tikram.app.design

// The icons' own art is not part of this build: each icon is a plain solid placeholder shape on
// the 24×24 viewBox that TikramIcon draws, so an icon still shows its place, size and tint.
private const val DOT = "M12 3a9 9 0 1 0 0 18a9 9 0 1 0 0-18z"
private const val TILE = "M7 3h10a4 4 0 0 1 4 4v10a4 4 0 0 1-4 4H7a4 4 0 0 1-4-4V7a4 4 0 0 1 4-4z"
private const val AHEAD = "M6 3L20 12L6 21z"
private const val BACK = "M18 3L4 12L18 21z"
private const val UP = "M12 3L21 20H3z"

/**
 * The app's icons. [d] is the 24×24 path drawn by [TikramIcon]; a [mirrored] icon points the
 * other way in right-to-left layouts.
 */
enum class IconName(val d: String, val mirrored: Boolean = false) {
    arrowUp(UP),
    back(BACK, mirrored = true),
    bell(DOT),
    bolt(UP),
    brick(TILE),
    briefcase(TILE),
    bug(DOT),
    building(TILE),
    bulb(DOT),
    calendar(TILE),
    camera(TILE),
    card(TILE),
    chat(DOT),
    check(DOT),
    chevronRight(AHEAD, mirrored = true),
    clock(DOT),
    close(DOT),
    crew(DOT),
    crosshair(DOT),
    document(TILE),
    dome(DOT),
    dots(DOT),
    drop(DOT),
    edit(TILE),
    eyeOff(DOT),
    fan(DOT),
    globe(DOT),
    grid(TILE),
    hammer(TILE),
    help(DOT),
    house(UP),
    image(TILE),
    info(DOT),
    lock(TILE),
    medal(DOT),
    meter(DOT),
    mic(DOT),
    navigate(AHEAD, mirrored = true),
    network(DOT),
    palm(UP),
    pause(TILE),
    phone(TILE),
    pin(DOT),
    pinFilled(DOT),
    play(AHEAD),
    plus(DOT),
    refresh(DOT),
    roller(TILE),
    saw(TILE),
    send(AHEAD, mirrored = true),
    share(AHEAD, mirrored = true),
    shield(TILE),
    sparkle(DOT),
    star(DOT),
    starOutline(DOT),
    tank(TILE),
    tool(TILE),
    truck(TILE),
    user(DOT),
    video(TILE),
    warning(UP),
    washer(TILE),
    waves(TILE),
    ;

    /** Placeholders are solid shapes, so every icon is filled rather than stroked. */
    val filled: Boolean get() = true
}
