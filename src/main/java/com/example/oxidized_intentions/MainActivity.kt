/*
 * A single-activity Compose arcade game. Particles enter from the edges of the play area and are
 * pulled toward a central core, and the player taps them to score. Any frame in which particles
 * reach the core costs one life, and at zero lives the game stops. OxiArcade owns the score,
 * lives, running flag and the particle and poof lists, and hands GameCanvas an onFrame lambda that
 * spawns (maybeSpawn), moves (updateParticles) and removes colliding particles. GameCanvas then
 * draws particles and fading ring effects. Spawn timing lives in the file-level lastSpawnRef,
 * which persists across resets.
 */
package com.example.oxidized_intentions

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/* --------------------------
   Dynamic particle model
   -------------------------- */
private data class Particle(
    val id: Int,
    var pos: Offset,       // center position
    var vel: Offset,       // velocity px/sec
    val radiusPx: Float,
    val spawnedAt: Long = System.nanoTime()
)

/**
 * A ring effect left where a tapped particle was removed; GameCanvas grows it from startR to endR
 * over 250 ms, measured from startedAt in System.nanoTime units, then drops it.
 */
private data class Poof(
    val id: Int,
    val at: Offset,
    val startR: Float,
    val endR: Float,
    val startedAt: Long
)

/** The launcher activity: its whole content is the game. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { OxiArcade() }
    }
}

/* --------------------------
   Game root Composable
   -------------------------- */
@Composable
fun OxiArcade() {
    // running gates onFrame, so when it is false particles freeze but are still drawn; lives falls
    // by one per frame that has at least one leak.
    var running by remember { mutableStateOf(true) }
    var score by remember { mutableStateOf(0) }
    var lives by remember { mutableStateOf(3) }

    // collections (mutable state lists so Compose recomposes)
    val particles = remember { mutableStateListOf<Particle>() }
    // Besides the buttons, GameCanvas also shrinks this list by removing finished poofs through
    // its iterator.
    val poofs = remember { mutableStateListOf<Poof>() }

    // root surface
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        Box(Modifier.fillMaxSize()) {

            // Title + HUD (title on the left, score and lives on the right)
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Oxidized Intentions",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Text("Score: $score", style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.width(16.dp))
                    Text("Lives: $lives", style = MaterialTheme.typography.bodyMedium)
                }
            }

            // Colors extracted from theme for canvas drawing
            val secondary = MaterialTheme.colorScheme.secondary
            // Theme colors are read here in composition because MaterialTheme cannot be read from
            // inside the non-composable draw lambdas that use them.
            val bodyColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.85f)
            val rimColor = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.25f)
            val poofColor = MaterialTheme.colorScheme.tertiary

            // core radius in px for collisions
            val coreRadiusPx = with(LocalDensity.current) { 42.dp.toPx() }

            // --- Game area spanning inside padding (leaves room for top HUD and bottom credit)
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = 56.dp, bottom = 56.dp)
            ) {
                // Both lambdas are remembered, yet score, lives and running are delegated locals,
                // so the captured delegates still read and write the current state values.
                GameCanvas(
                    running = running,
                    particles = particles,
                    poofs = poofs,
                    bodyColor = bodyColor,
                    rimColor = rimColor,
                    poofColor = poofColor,
                    onFrame = remember(coreRadiusPx) {
                        { dt: Float, size: Size, now: Long ->
                            // spawn control (scales with score)
                            maybeSpawn(
                                particles = particles,
                                nowNanos = now,
                                intervalMs = spawnIntervalMs(score),
                                speed = speedPxPerSec(score),
                                sizeW = size.width,
                                sizeH = size.height
                            )
                            // Canvas size is the padded game area, and CoreVisual fills the same
                            // Box, so this center matches the drawn core.
                            val centerPos = Offset(size.width / 2f, size.height / 2f)
                            // update physics
                            updateParticles(particles, dt, size.width, size.height, centerPos)

                            // collision detection with core (distance from center to particle center)
                            var leaked = false
                            // Every particle inside the threshold is removed, but several leaks in
                            // one frame cost only one life. Example: at density 2 the core is 84
                            // px, so a 30 px particle hits at distance 84 − 18 = 66 px or less.
                            particles.removeAll { p ->
                                val hit = (p.pos - centerPos).getDistance() <= coreRadiusPx - p.radiusPx * 0.6f
                                if (hit) leaked = true
                                hit
                            }
                            if (leaked) {
                                // The clamp keeps lives from going negative if a leak lands after
                                // running has just turned false.
                                lives = (lives - 1).coerceAtLeast(0)
                                if (lives == 0) running = false
                            }
                        }
                    },
                    onTap = remember {
                        { offset: Offset ->
                            // Find nearest particle to tap
                            val nearestIndex = particles.indices.minByOrNull { i ->
                                val p = particles[i]
                                (p.pos - offset).getDistance()
                            }
                            // nearestIndex is null only when there are no particles, in which case
                            // the tap does nothing.
                            if (nearestIndex != null) {
                                val target = particles[nearestIndex]
                                // A tap counts if it lands within 1.4× the particle's radius of
                                // its center; a 30 px particle accepts taps up to 42 px away.
                                val touchRadius = target.radiusPx * 1.4f
                                val dist = (target.pos - offset).getDistance()
                                if (dist <= touchRadius) {
                                    particles.removeAt(nearestIndex)
                                    score += 1

                                    // spawn poof at the particle position
                                    val tNow = System.nanoTime()
                                    // For a 30 px particle the ring grows from 24 px to 66 px.
                                    poofs.add(
                                        Poof(
                                            id = tNow.hashCode(),
                                            at = target.pos,
                                            startR = target.radiusPx * 0.8f,
                                            endR = target.radiusPx * 2.2f,
                                            startedAt = tNow
                                        )
                                    )
                                }
                            }
                        }
                    }
                )

                // ---- Core drawn on top of the game canvas ----
                CoreVisual(secondary)
            } // end game area

            // Bottom credit + buttons
            Row(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = "A tiny arcade about oxidation.",
                    style = MaterialTheme.typography.labelMedium
                )

                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // This reset leaves running untouched, so after game over the overlay stays up
                    // and frames stay halted.
                    OutlinedButton(onClick = {
                        // reset everything
                        particles.clear()
                        poofs.clear()
                        score = 0
                        lives = 3
                        // keep running state as-is
                    }) {
                        Text("Reset")
                    }

                    Button(
                        onClick = {
                            particles.clear()
                            poofs.clear()
                            score = 0
                            lives = 3
                            running = true
                        }
                    ) {
                        // The label only changes; both states run the same full reset including
                        // running = true.
                        Text(if (running) "Reset" else "Play Again")
                    }
                }
            }

            // Game over overlay
            if (!running) {
                // Composed last in the Box, so the overlay covers the HUD, canvas and buttons;
                // Play Again restores lives and restarts frames.
                GameOverOverlay(score) {
                    particles.clear()
                    poofs.clear()
                    score = 0
                    lives = 3
                    running = true
                }
            }
        } // end Box
    } // end Surface
}

/* --------------------------
   Helpers & Physics
   -------------------------- */

private var lastSpawnRef = 0L

/**
 * The reduction is capped at 600 ms. Score 0 gives 900 ms, score 30 gives 600 ms, and score 60 or
 * more stays at 300 ms.
 */
private fun spawnIntervalMs(score: Int): Long = (900 - (score * 10L).coerceAtMost(600))
    .coerceAtLeast(180)

/**
 * Score 0 gives 90 px/s and score 100 gives 240 px/s. From score 147 on, speed is 310 px/s, before
 * updateParticles applies its 360 px/s cap.
 */
private fun speedPxPerSec(score: Int): Float = 90f + (1.5f * score).coerceAtMost(220f)

/**
 * Physics runs inside the draw pass: each draw computes dt, optionally advances the game through
 * onFrame, then paints particles and poofs.
 */
@Composable
private fun GameCanvas(
    running: Boolean,
    particles: List<Particle>,
    poofs: MutableList<Poof>,
    bodyColor: Color,
    rimColor: Color,
    poofColor: Color,
    onFrame: (dt: Float, size: Size, now: Long) -> Unit,
    onTap: (Offset) -> Unit
) {
    // last frame time inside the canvas for dt
    var lastCanvasFrame by remember { mutableStateOf(0L) }

    Canvas(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(running) {
                // The detector restarts whenever running changes. Taps are forwarded even when the
                // game is stopped, so particles can still be tapped under the overlay region.
                detectTapGestures { offset ->
                    onTap(offset)
                }
            }
    ) {
        // compute frame delta time (seconds)
        val now = System.nanoTime()
        // The first draw sets the reference to now, giving a dt of 0 instead of a huge step from
        // time zero.
        if (lastCanvasFrame == 0L) lastCanvasFrame = now
        // Gaps are capped at 50 ms, so a 200 ms stall advances physics by only 0.05 s rather than
        // jumping particles across the screen.
        val dt = (now - lastCanvasFrame).coerceAtMost(50_000_000L) / 1_000_000_000f
        lastCanvasFrame = now

        if (running) onFrame(dt, size, now)

        // draw particles
        particles.forEach { p -> drawParticle(p, bodyColor, rimColor) }

        // draw poof effects (simple)
        val poofIterator = poofs.iterator()
        while (poofIterator.hasNext()) {
            val poof = poofIterator.next()
            // The age in ms is clamped to 0..250 and scaled to 0..1. At 125 ms, t is 0.5, alpha is
            // 0.3 and the radius is halfway between startR and endR.
            val t = ((now - poof.startedAt) / 1_000_000f).coerceIn(0f, 250f) / 250f
            val r = lerp(poof.startR, poof.endR, t)
            drawCircle(
                color = poofColor.copy(alpha = (1f - t) * 0.6f),
                radius = r,
                center = poof.at,
                style = Stroke(width = r * 0.16f),
                blendMode = BlendMode.SrcOver
            )
            // Removal happens after drawing, so the last ring is painted once at t = 1 with alpha
            // 0.
            if (t >= 1f) poofIterator.remove()
        }
    }
}

/* --------------------------
   Draw helpers
   -------------------------- */

private fun DrawScope.drawParticle(p: Particle, body: Color, rim: Color) {
    drawCircle(color = body, radius = p.radiusPx, center = p.pos)
    // The rim is a stroked inner circle at 70% of the radius, with a width of 12% of the radius.
    drawCircle(color = rim, radius = p.radiusPx * 0.7f, center = p.pos, style = Stroke(width = p.radiusPx * 0.12f))
}

@Composable
private fun CoreVisual(color: Color) {
    Canvas(Modifier.fillMaxSize()) {
        val center = Offset(size.width / 2f, size.height / 2f)
        val glowRadiusPx = 54.dp.toPx()
        // This 42 dp must match coreRadiusPx in OxiArcade, or collisions will not line up with the
        // drawn core.
        val coreRadiusPx = 42.dp.toPx()

        // soft glow
        drawCircle(
            color = color.copy(alpha = 0.15f),
            radius = glowRadiusPx,
            center = center
        )

        // core body
        drawCircle(
            color = color,
            radius = coreRadiusPx,
            center = center
        )

        // specular highlight
        drawCircle(
            color = Color.White.copy(alpha = 0.08f),
            radius = coreRadiusPx * 0.7f,
            center = center + Offset(coreRadiusPx * 0.15f, -coreRadiusPx * 0.15f)
        )
    }
}

@Composable
private fun GameOverOverlay(score: Int, onPlayAgain: () -> Unit) {
    // The translucent background dims the game behind the result card.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background.copy(alpha = 0.6f))
    ) {
        Card(
            modifier = Modifier.align(Alignment.Center)
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("Game Over\n(Ps: You don't have to win the game)", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text("Score: $score", style = MaterialTheme.typography.titleMedium)
                Button(onClick = onPlayAgain) { Text("Play Again") }
            }
        }
    }
}

/* --------------------------
   Physics / spawn utilities
   -------------------------- */

private fun maybeSpawn(
    particles: MutableList<Particle>,
    nowNanos: Long,
    intervalMs: Long,
    speed: Float,
    sizeW: Float,
    sizeH: Float
) {
    // The first call only records the time, so the first particle appears one full interval after
    // play starts.
    if (lastSpawnRef == 0L) lastSpawnRef = nowNanos
    // Integer division gives whole milliseconds elapsed since the last spawn.
    val since = (nowNanos - lastSpawnRef) / 1_000_000
    if (since < intervalMs) return
    lastSpawnRef = nowNanos

    // Seeding with the current nanos gives each spawn its own sequence for side, size, position
    // and heading.
    val r = Random(nowNanos)
    val side = r.nextInt(4)
    // The radius is uniform between 24 and 44 px.
    val radius = lerp(24f, 44f, r.nextFloat())
    // side 0..3 picks an edge, and the particle is placed one radius beyond it so it starts just
    // off-screen.
    val pos: Offset = when (side) {
        0 -> Offset(r.nextFloat() * sizeW, -radius) // top
        1 -> Offset(sizeW + radius, r.nextFloat() * sizeH) // right
        2 -> Offset(r.nextFloat() * sizeW, sizeH + radius) // bottom
        else -> Offset(-radius, r.nextFloat() * sizeH) // left
    }
    val targetX = sizeW / 2
    val targetY = sizeH / 2

    val towardCore = (Offset(targetX, targetY) - pos).normalize()
    // A random unit vector scaled by 0.35 is added to the inward direction, then the result is
    // renormalized. The heading therefore deviates from straight-at-core by at most about 20
    // degrees (asin 0.35), and the speed is exactly `speed`.
    val vel = (towardCore + randomUnit(r) * 0.35f).normalize() * speed
    particles.add(Particle(id = nowNanos.hashCode(), pos = pos, vel = vel, radiusPx = radius, spawnedAt = nowNanos))
}

/**
 * Particles are mutated in place (pos and vel are vars), so the list itself keeps the same
 * elements and size.
 */
private fun updateParticles(
    particles: MutableList<Particle>,
    dt: Float,
    width: Float,
    height: Float,
    center: Offset
) {
    particles.forEach { p ->
        val toCenter = center - p.pos
        val dist = toCenter.getDistance()
        // This skips the pull for a particle exactly at the center, avoiding division by zero.
        if (dist > 0f) {
            val dir = toCenter / dist
            val pull = 220f
            // The constant pull is 220 px/s²; at dt 0.016 it adds about 3.5 px/s toward the
            // center.
            p.vel = p.vel + dir * (pull * dt)
        }
        val speed = p.vel.getDistance()
        val maxSp = 360f
        // Speed is clamped to 360 px/s while keeping direction. The coerceAtLeast only guards the
        // division, since speed here already exceeds 360.
        if (speed > maxSp) {
            p.vel = p.vel * (maxSp / speed.coerceAtLeast(1e-6f))
        }
        p.pos = p.pos + p.vel * dt
        // Damping is applied per call rather than per second: each update keeps 99.5% of velocity.
        p.vel = p.vel * 0.995f
        // These four checks bounce a particle only once it is fully past an edge and still moving
        // outward. Fresh spawns sit exactly one radius out and head inward, so they are not
        // flipped.
        if (p.pos.x < -p.radiusPx && p.vel.x < 0f) p.vel = Offset(kotlin.math.abs(p.vel.x), p.vel.y)
        if (p.pos.x > width + p.radiusPx && p.vel.x > 0f) p.vel = Offset(-kotlin.math.abs(p.vel.x), p.vel.y)
        if (p.pos.y < -p.radiusPx && p.vel.y < 0f) p.vel = Offset(p.vel.x, kotlin.math.abs(p.vel.y))
        if (p.pos.y > height + p.radiusPx && p.vel.y > 0f) p.vel = Offset(p.vel.x, -kotlin.math.abs(p.vel.y))
    }
}

/* --------------------------
   Offset / vector utilities & small math helpers
   -------------------------- */
private fun Offset.normalize(): Offset {
    val d = getDistance()
    // A zero-length vector returns Zero instead of NaN components.
    return if (d == 0f) Offset.Zero else Offset(x / d, y / d)
}

private fun randomUnit(rnd: Random): Offset {
    // The angle is uniform in [0, 2π), giving a uniformly random direction on the unit circle.
    val a = rnd.nextFloat() * 2f * Math.PI.toFloat()
    return Offset(cos(a), sin(a))
}

private fun lerp(a: Float, b: Float, t: Float): Float {
    // t is clamped, so values outside 0..1 return a or b rather than extrapolating.
    val tt = t.coerceIn(0f, 1f)
    return a + (b - a) * tt
}
