package com.telradex.common.core;

import java.util.function.DoubleConsumer;

/**
 * Point-mass trajectory solver. SolverService fills the public inputs (yd, in, gr, fps, F, inHg,
 * percent humidity, mph, degrees), calls abm_calc_ballistics and reads the outputs at maxr.
 * Integration runs in the line-of-sight frame: s along the line of sight, h perpendicular to it
 * (up) and z to the right, in feet and seconds, with a fixed time step H (RK4).
 * Sign conventions: elevation and windage are corrections (positive = hold up / right); drpin,
 * vcor, hcor, adj and sdrift are deflections of the bullet (positive = up / right).
 */
public class abm_core
{
    /** Integration time step, s. */
    public static double H = 2.5 / 1000.;

    private static final double G = 32.174;              // ft/s^2
    private static final double OMEGA = 7.292115e-5;     // earth rotation, rad/s
    // (rho in kg/m^3) * DRAGK * Cd * v^2 / (lb/in^2) = ft/s^2, i.e. rho/2 * pi/4 in^2/lb in feet
    private static final double DRAGK = Math.PI / 8 * 0.0254 * 0.0254 / 0.45359237 * 0.3048;

    // Standard drag functions, Cd by Mach (McCoy, Modern Exterior Ballistics; BRL tables)
    private static final double[][] G1 = {
        {0.00, 0.2629}, {0.05, 0.2558}, {0.10, 0.2487}, {0.15, 0.2413}, {0.20, 0.2344}, {0.25, 0.2278},
        {0.30, 0.2214}, {0.35, 0.2155}, {0.40, 0.2104}, {0.45, 0.2061}, {0.50, 0.2032}, {0.55, 0.2020},
        {0.60, 0.2034}, {0.70, 0.2165}, {0.725, 0.2230}, {0.75, 0.2313}, {0.775, 0.2417}, {0.80, 0.2546},
        {0.825, 0.2706}, {0.85, 0.2901}, {0.875, 0.3136}, {0.90, 0.3415}, {0.925, 0.3734}, {0.95, 0.4084},
        {0.975, 0.4448}, {1.00, 0.4805}, {1.025, 0.5136}, {1.05, 0.5427}, {1.075, 0.5677}, {1.10, 0.5883},
        {1.125, 0.6053}, {1.15, 0.6191}, {1.20, 0.6393}, {1.25, 0.6518}, {1.30, 0.6589}, {1.35, 0.6621},
        {1.40, 0.6625}, {1.45, 0.6607}, {1.50, 0.6573}, {1.55, 0.6528}, {1.60, 0.6474}, {1.65, 0.6413},
        {1.70, 0.6347}, {1.75, 0.6280}, {1.80, 0.6210}, {1.85, 0.6141}, {1.90, 0.6072}, {1.95, 0.6003},
        {2.00, 0.5934}, {2.05, 0.5867}, {2.10, 0.5804}, {2.15, 0.5743}, {2.20, 0.5685}, {2.25, 0.5630},
        {2.30, 0.5577}, {2.35, 0.5527}, {2.40, 0.5481}, {2.45, 0.5438}, {2.50, 0.5397}, {2.60, 0.5325},
        {2.70, 0.5264}, {2.80, 0.5211}, {2.90, 0.5168}, {3.00, 0.5133}, {3.10, 0.5105}, {3.20, 0.5084},
        {3.30, 0.5067}, {3.40, 0.5054}, {3.50, 0.5040}, {3.60, 0.5030}, {3.70, 0.5022}, {3.80, 0.5016},
        {3.90, 0.5010}, {4.00, 0.5006}, {4.20, 0.4998}, {4.40, 0.4995}, {4.60, 0.4992}, {4.80, 0.4990},
        {5.00, 0.4988}};
    private static final double[][] G7 = {
        {0.00, 0.1198}, {0.05, 0.1197}, {0.10, 0.1196}, {0.15, 0.1194}, {0.20, 0.1193}, {0.25, 0.1194},
        {0.30, 0.1194}, {0.35, 0.1194}, {0.40, 0.1193}, {0.45, 0.1193}, {0.50, 0.1194}, {0.55, 0.1193},
        {0.60, 0.1194}, {0.65, 0.1197}, {0.70, 0.1202}, {0.725, 0.1207}, {0.75, 0.1215}, {0.775, 0.1226},
        {0.80, 0.1242}, {0.825, 0.1266}, {0.85, 0.1306}, {0.875, 0.1368}, {0.90, 0.1464}, {0.925, 0.1660},
        {0.95, 0.2054}, {0.975, 0.2993}, {1.00, 0.3803}, {1.025, 0.4015}, {1.05, 0.4043}, {1.075, 0.4034},
        {1.10, 0.4014}, {1.125, 0.3987}, {1.15, 0.3955}, {1.20, 0.3884}, {1.25, 0.3810}, {1.30, 0.3732},
        {1.35, 0.3657}, {1.40, 0.3580}, {1.50, 0.3440}, {1.55, 0.3376}, {1.60, 0.3315}, {1.65, 0.3260},
        {1.70, 0.3209}, {1.75, 0.3160}, {1.80, 0.3117}, {1.85, 0.3078}, {1.90, 0.3042}, {1.95, 0.3010},
        {2.00, 0.2980}, {2.05, 0.2951}, {2.10, 0.2922}, {2.15, 0.2892}, {2.20, 0.2864}, {2.25, 0.2835},
        {2.30, 0.2807}, {2.35, 0.2779}, {2.40, 0.2752}, {2.45, 0.2725}, {2.50, 0.2697}, {2.55, 0.2670},
        {2.60, 0.2643}, {2.65, 0.2615}, {2.70, 0.2588}, {2.75, 0.2561}, {2.80, 0.2533}, {2.85, 0.2506},
        {2.90, 0.2479}, {2.95, 0.2451}, {3.00, 0.2424}, {3.10, 0.2368}, {3.20, 0.2313}, {3.30, 0.2258},
        {3.40, 0.2205}, {3.50, 0.2154}, {3.60, 0.2106}, {3.70, 0.2060}, {3.80, 0.2017}, {3.90, 0.1975},
        {4.00, 0.1935}, {4.20, 0.1861}, {4.40, 0.1793}, {4.60, 0.1730}, {4.80, 0.1672}, {5.00, 0.1618}};

    // Inputs
    public double maxr;                       // range to solve, yd along the line of sight
    public double bd = 0.308, bw = 175, bl = 1.24;   // bullet diameter in, weight gr, length in
    public double bc = 0.475;                 // BC for drag model dc (unused for the custom curve)
    public int dc = 0;                        // 0 G1, 1 G7, 10 custom curve DC
    public double mv = 2600;                  // fps
    public double bt = 11.25;                 // twist in/turn, negative = left hand
    public double zr = 100;                   // zero range, yd
    public double shi = 1.5;                  // sight height, in
    public double az, lat, lang;              // azimuth, latitude, line-of-sight angle, degrees
    public double ts;                         // target speed, mph, positive = moving right
    public double temp = 59, pres = 29.92, hum, alt;  // F, station inHg, percent, ft
    public double ws, wd;                     // wind mph, clock direction it blows from (90 = 3 o'clock)
    public double zTemp, zPres, zHum;         // zero atmosphere; 0 = the current one
    public double zFAR;                       // bore angle of the zero, rad; 0 = find it on the next solve
    public double zh, zo;                     // zero point relative to the sight line: -height, offset right, in
    public double ssfV = 1.0, ssfH = 1.0;     // sight scale factors
    public int ou;
    public double[] dsf = {1, 1, 1, 1, 1, 1};    // drag scale factor per row
    public double[] vl = new double[6];          // Mach of each row; rows with Mach 0 are unused
    public double[][] DC = new double[32][2];    // custom curve: {Mach, Cd}
    public double[] INV = new double[32];        // Cd multiplier per curve point
    public int adj_on = 1, spin_on = 1, abm_varset;

    // Outputs at maxr
    public double elevation, windage, windage2, drpin;   // in
    public double tof, velocity, velocitym, reme;        // s, fps, m/s, ft-lbf
    public double vcor, hcor, adj, sdrift;               // in
    public double slbtr, subtr, subbr, slbbr;            // truing ranges, yd
    public double true_dsf = 1.0, true_vel;              // trued drag scale factor and its Mach

    // Flight conditions of the current integration
    private transient double rho, sound, dragRef, gS, gH, wS, wH, wZ;

    public abm_core()
    {
        java.util.Arrays.fill(INV, 1.0);
    }

    /**
     * Starts a new series of solves: the next abm_calc_ballistics finds the zero again. Inputs,
     * outputs and truing bounds are kept.
     */
    public void abm_init_ballistics()
    {
        zFAR = 0;
    }

    public void abm_calc_ballistics()
    {
        elevation = windage = windage2 = drpin = tof = velocity = velocitym = reme = 0;
        vcor = hcor = adj = sdrift = 0;
        if (!setup(true))
        {
            return;
        }
        double zrFt = zr * 3, psi = zr > 0 ? Math.atan(zo / 12 / zrFt) : 0;
        if (zFAR == 0 && zr > 0)
        {
            // level, windless zero: raise the bore until the bullet crosses the zero point
            double phi = (shi - zh) / 12 / zrFt;
            for (int i = 0; i < 20; i++)
            {
                double err = -zh / 12 - fly(phi, psi, zrFt, 0)[1];
                phi = Math.max(-0.5, Math.min(0.5, phi + err / zrFt));
                if (Math.abs(err) < 1e-5)
                {
                    break;
                }
            }
            zFAR = phi;
        }
        setup(false);
        double[] e = fly(zFAR, psi, maxr * 3, 0);

        tof = e[6];
        velocity = Math.sqrt(e[3] * e[3] + e[4] * e[4] + e[5] * e[5]);
        velocitym = velocity * 0.3048;
        reme = bw * velocity * velocity / 450436;
        double sg = stability();
        if (spin_on == 1)
        {
            double la = Math.toRadians(lat), boreDrop = 12 * (e[0] * Math.tan(zFAR) - shi / 12 - e[1]);
            hcor = OMEGA * Math.sin(la) * e[0] * 12 * tof;
            vcor = boreDrop * 2 * OMEGA * mv * Math.cos(la) * Math.sin(Math.toRadians(az)) / G;
            sdrift = sg > 0 ? Math.signum(bt) * 1.25 * (sg + 1.2) * Math.pow(tof, 1.83) : 0;
        }
        if (adj_on == 1 && sg > 0)
        {
            // Litz: MOA of vertical jump per mph of crosswind; right twist, wind from the right = down
            double moaPerMph = 0.01 * sg - 0.0024 * bl / bd + 0.032;
            adj = -Math.signum(bt) * moaPerMph * ws * Math.sin(Math.toRadians(wd)) * 1.047 * e[0] / 300;
        }
        drpin = e[1] * 12 + vcor + adj;
        elevation = -drpin / (ssfV > 0 ? ssfV : 1);
        windage = (-(e[2] * 12 + hcor + sdrift) + ts * 17.6 * tof) / (ssfH > 0 ? ssfH : 1);
        windage2 = windage;
    }

    public void abm_calc_crossbow_ballistics()
    {
        abm_calc_ballistics();
    }

    /**
     * Range window for muzzle velocity truing: from Mach 1.5 (slbtr) down to Mach 1.2 (subtr).
     * subtr is 0 when the bullet leaves the muzzle below Mach 1.2.
     */
    public void abm_get_mv_truing_bounds()
    {
        slbtr = subtr = 0;
        if (setup(false))
        {
            slbtr = machRange(1.5);
            subtr = machRange(1.2);
        }
    }

    /**
     * Range window for drag truing: from Mach 1.2 (subbr) down to Mach 0.9 (slbbr).
     */
    public void abm_get_drag_truing_bounds()
    {
        subbr = slbbr = 0;
        if (setup(false))
        {
            subbr = machRange(1.2);
            slbbr = machRange(0.9);
        }
    }

    /**
     * Muzzle velocity whose elevation at range (yd) is drop (MRAD, as SolverService reports it).
     */
    public double abm_get_trued_mv(double range, double drop)
    {
        double keep = mv;
        double trued = fit(range, drop, 100, 5000, x -> mv = x);
        mv = keep;
        abm_calc_ballistics();
        return trued;
    }

    /**
     * Drag scale factor at the Mach the bullet has at range (yd) that makes the elevation there
     * equal drop (MRAD). The factor is tried as a new table row at that Mach, after the rows above
     * it (rows at or below it don't act before that range). Sets true_dsf and true_vel (Mach).
     */
    public void abm_get_trued_dsf(double range, double drop)
    {
        double keepMaxr = maxr;
        double[] keepV = vl, keepD = dsf;
        maxr = range;
        abm_calc_ballistics();
        true_vel = velocity / sound;
        vl = new double[7];
        dsf = new double[7];
        int n = 0;
        for (int k = 0; k < keepV.length; k++)
        {
            if (keepV[k] > true_vel && keepD[k] > 0)
            {
                vl[n] = keepV[k];
                dsf[n++] = keepD[k];
            }
        }
        if (n == 0 && true_vel < 1.2)
        {
            vl[n] = 1.2;
            dsf[n++] = 1.0;
        }
        vl[n] = true_vel;
        final int row = n;
        true_dsf = fit(range, drop, 0.5, 2.0, x -> dsf[row] = x);
        vl = keepV;
        dsf = keepD;
        maxr = keepMaxr;
        abm_calc_ballistics();
    }

    /**
     * G7 BC whose elevation at range (yd) is drop (MRAD).
     */
    public double abm_getG7_bc_custom(double range, double drop)
    {
        int keepDc = dc;
        double keepBc = bc;
        dc = 1;
        double fitted = fit(range, drop, 0.05, 1.5, x -> bc = x);
        dc = keepDc;
        bc = keepBc;
        abm_calc_ballistics();
        return fitted;
    }

    // Bisects the value set by set between lo and hi until the elevation at range matches drop.
    // The elevation moves one way with the value, so the sign of the miss tells which half to keep.
    private double fit(double range, double drop, double lo, double hi, DoubleConsumer set)
    {
        double keepMaxr = maxr, keepZero = zFAR;
        maxr = range;
        double atLo = miss(lo, drop, set), atHi = miss(hi, drop, set);
        boolean lowHigh = atLo > 0;
        if (lowHigh == atHi > 0)
        {
            // no value in range reaches the drop: the bound that comes nearest
            lo = hi = Math.abs(atLo) < Math.abs(atHi) ? lo : hi;
        }
        for (int i = 0; i < 50 && lo != hi; i++)
        {
            double mid = (lo + hi) / 2;
            if ((miss(mid, drop, set) > 0) == lowHigh)
            {
                lo = mid;
            }
            else
            {
                hi = mid;
            }
        }
        maxr = keepMaxr;
        zFAR = keepZero;
        return (lo + hi) / 2;
    }

    // Elevation (MRAD, converted as SolverService does) minus drop; a range not reached counts as
    // a very large elevation.
    private double miss(double x, double drop, DoubleConsumer set)
    {
        set.accept(x);
        zFAR = 0;
        abm_calc_ballistics();
        double el = tof > 0 && tof <= 10 ? elevation / (maxr * 1.047 / 100) / 3.43775 : 1e6;
        return el - drop;
    }

    // Range (yd) at which the bullet slows to the given Mach; 0 when it leaves the muzzle slower.
    private double machRange(double mach)
    {
        return fly(zFAR, 0, 1e9, mach)[0] / 3;
    }

    // Miller stability factor with velocity and atmosphere corrections; 0 without twist or length.
    private double stability()
    {
        if (bt == 0 || bd <= 0 || bl <= 0 || bw <= 0)
        {
            return 0;
        }
        double t = Math.abs(bt) / bd, l = bl / bd;
        double sg = 30 * bw / (t * t * bd * bd * bd * l * (1 + l * l));
        return sg * Math.cbrt(mv / 2800) * (temp + 460) / 519 * 29.92 / (pres > 0 ? pres : 29.92);
    }

    // Sets the flight conditions: the zero is flown level and windless in the zero atmosphere.
    // Returns false when no trajectory can be flown.
    private boolean setup(boolean zero)
    {
        double tF = zero && zTemp != 0 ? zTemp : temp;
        double pIn = zero && zPres != 0 ? zPres : pres;
        double rh = zero && zHum != 0 ? zHum : hum;
        double tC = (tF - 32) / 1.8, tK = tC + 273.15;
        double p = (pIn > 0 ? pIn : 29.92 * Math.pow(1 - 6.8753e-6 * alt, 5.2559)) * 3386.389;
        double pv = Math.min(Math.max(rh, 0), 100) / 100 * 610.78 * Math.pow(10, 7.5 * tC / (tC + 237.3));
        rho = (p - pv) / (287.058 * tK) + pv / (461.495 * tK);
        sound = Math.sqrt(1.4 * 287.058 * tK / (1 - 0.378 * pv / p)) / 0.3048;
        dragRef = dc == 10 ? bw / 7000 / (bd * bd) : bc;

        double a = zero ? 0 : Math.toRadians(lang), w = zero ? 0 : ws * 5280 / 3600;
        double wx = -w * Math.cos(Math.toRadians(wd));
        gS = -G * Math.sin(a);
        gH = -G * Math.cos(a);
        wS = wx * Math.cos(a);
        wH = -wx * Math.sin(a);
        wZ = -w * Math.sin(Math.toRadians(wd));
        return mv > 0 && dragRef > 0 && rho > 0 && sound > 0 && bd > 0;
    }

    // Flies from the muzzle until rangeFt along the line of sight, the given Mach or 10.5 s, and
    // returns {s, h, z, vs, vh, vz, t} (ft, ft/s, s) interpolated at that point.
    private double[] fly(double phi, double psi, double rangeFt, double stopMach)
    {
        double[] y = {0, -shi / 12, 0, mv * Math.cos(phi) * Math.cos(psi), mv * Math.sin(phi), mv * Math.cos(phi) * Math.sin(psi)};
        double[] p = y, k1 = new double[6], k2 = new double[6], k3 = new double[6], k4 = new double[6], tmp = new double[6];
        double t = 0, h = H > 0 ? H : 2.5 / 1000.;
        while (y[0] < rangeFt && mach(y) > stopMach && t < 10.5)
        {
            p = y.clone();
            deriv(p, k1);
            for (int i = 0; i < 6; i++) tmp[i] = p[i] + h / 2 * k1[i];
            deriv(tmp, k2);
            for (int i = 0; i < 6; i++) tmp[i] = p[i] + h / 2 * k2[i];
            deriv(tmp, k3);
            for (int i = 0; i < 6; i++) tmp[i] = p[i] + h * k3[i];
            deriv(tmp, k4);
            for (int i = 0; i < 6; i++) y[i] = p[i] + h / 6 * (k1[i] + 2 * k2[i] + 2 * k3[i] + k4[i]);
            t += h;
        }
        double f = 1;
        if (y[0] >= rangeFt && y[0] > p[0])
        {
            f = (rangeFt - p[0]) / (y[0] - p[0]);
        }
        if (mach(y) <= stopMach && mach(p) > mach(y))
        {
            f = Math.min(f, (mach(p) - stopMach) / (mach(p) - mach(y)));
        }
        double[] out = new double[7];
        for (int i = 0; i < 6; i++) out[i] = p[i] + f * (y[i] - p[i]);
        out[6] = p == y ? t : t - h + f * h;
        return out;
    }

    private double mach(double[] y)
    {
        return Math.sqrt(sq(y[3] - wS) + sq(y[4] - wH) + sq(y[5] - wZ)) / sound;
    }

    private void deriv(double[] y, double[] d)
    {
        double rs = y[3] - wS, rh = y[4] - wH, rz = y[5] - wZ;
        double v = Math.sqrt(rs * rs + rh * rh + rz * rz);
        double m = v / sound;
        double cd = dc == 10 ? interp(DC, m) : interp(dc == 1 ? G7 : G1, m);
        double k = rho * DRAGK * cd * dsfAt(m) * v / dragRef;
        d[0] = y[3];
        d[1] = y[4];
        d[2] = y[5];
        d[3] = -k * rs + gS;
        d[4] = -k * rh + gH;
        d[5] = -k * rz;
    }

    // Drag scale factor at a Mach, interpolated between the nearest table rows; 1 without rows.
    private double dsfAt(double m)
    {
        int below = -1, above = -1;
        for (int k = 0; k < vl.length; k++)
        {
            if (vl[k] <= 0 || dsf[k] <= 0)
            {
                continue;
            }
            if (vl[k] >= m)
            {
                if (above < 0 || vl[k] < vl[above]) above = k;
            }
            else if (below < 0 || vl[k] > vl[below])
            {
                below = k;
            }
        }
        if (above < 0)
        {
            return below < 0 ? 1.0 : dsf[below];
        }
        if (below < 0)
        {
            return dsf[above];
        }
        return dsf[below] + (dsf[above] - dsf[below]) * (m - vl[below]) / (vl[above] - vl[below]);
    }

    // Linear interpolation in a {Mach, Cd} table, clamped at its ends.
    private static double interp(double[][] table, double m)
    {
        for (int i = 0; i < table.length; i++)
        {
            if (table[i][0] >= m)
            {
                if (i == 0) return table[0][1];
                double[] a = table[i - 1], b = table[i];
                return a[1] + (b[1] - a[1]) * (m - a[0]) / (b[0] - a[0]);
            }
        }
        return table[table.length - 1][1];
    }

    private static double sq(double x)
    {
        return x * x;
    }
}
