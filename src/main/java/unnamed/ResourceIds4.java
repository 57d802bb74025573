/*
 * Holds a table of public static int fields and no methods: a long block whose names end in a
 * number and whose initial values are that same number, then a block of descriptive names that
 * each copy the R.string field of the same name. Callers read or overwrite the fields directly;
 * nothing here computes, checks or groups them. Every field is static and non-final, so the first
 * read of any one of them initializes the class and runs every initializer in textual order: the
 * numbered literals first, then the R.string reads. After that, a write replaces the one shared
 * value that all later reads return.
 */
package unnamed;

/**
 * Declared abstract with no constructor of its own, so the compiler supplies a public no-argument
 * one. As a result, new ResourceIds4() does not compile, but a subclass can still be declared.
 * Such a subclass would share these static fields rather than get its own copies, so code goes
 * through the class name, as in ResourceIds4.resId2131492904.
 */
public abstract class ResourceIds4 {

  /**
   * This field is not final, so it is not a constant variable. javac does not copy 2131492904 into
   * the code that uses it: each use reads the field at run time, and after a reassignment later
   * reads return the new value. The number fits in an int with room to spare: Integer.MAX_VALUE,
   * 2147483647, minus 2131492904 leaves 15990743.
   */
  public static int resId2131492904 = 2131492904;

  /**
   * Each initializer in this block is a plain literal, so none depends on another field. Moving
   * these lines around changes no value, only the order in which the class initializer stores
   * them.
   */
  public static int resId2131493026 = 2131493026;

  public static int resId2131493128 = 2131493128;

  public static int resId2131493283 = 2131493283;

  public static int resId2131493415 = 2131493415;

  public static int resId2131493557 = 2131493557;

  public static int resId2131493679 = 2131493679;

  public static int resId2131493806 = 2131493806;

  public static int resId2131493915 = 2131493915;

  public static int resId2131494006 = 2131494006;

  public static int resId2131494120 = 2131494120;

  public static int resId2131494253 = 2131494253;

  public static int resId2131494346 = 2131494346;

  public static int resId2131494402 = 2131494402;

  public static int resId2131494466 = 2131494466;

  public static int resId2131494530 = 2131494530;

  /**
   * Ends the first rising run. Starting at resId2131492904, the values climb over 17 fields to
   * 2131494596, and the next field drops back to 2131492905. The block is therefore not sorted by
   * value, so a field has to be found by its name, not by its position.
   */
  public static int resId2131494596 = 2131494596;

  /**
   * Opens the second run at 2131492905, one above where the first run began; this run again climbs
   * over 17 fields.
   */
  public static int resId2131492905 = 2131492905;

  public static int resId2131493027 = 2131493027;

  public static int resId2131493129 = 2131493129;

  public static int resId2131493284 = 2131493284;

  public static int resId2131493416 = 2131493416;

  public static int resId2131493560 = 2131493560;

  public static int resId2131493680 = 2131493680;

  public static int resId2131493808 = 2131493808;

  public static int resId2131493924 = 2131493924;

  public static int resId2131494018 = 2131494018;

  public static int resId2131494121 = 2131494121;

  public static int resId2131494254 = 2131494254;

  public static int resId2131494347 = 2131494347;

  public static int resId2131494403 = 2131494403;

  public static int resId2131494467 = 2131494467;

  public static int resId2131494532 = 2131494532;

  public static int resId2131494597 = 2131494597;

  public static int resId2131492906 = 2131492906;

  public static int resId2131493028 = 2131493028;

  public static int resId2131493131 = 2131493131;

  public static int resId2131493285 = 2131493285;

  public static int resId2131493418 = 2131493418;

  public static int resId2131493561 = 2131493561;

  public static int resId2131493681 = 2131493681;

  public static int resId2131493809 = 2131493809;

  public static int resId2131493925 = 2131493925;

  public static int resId2131494019 = 2131494019;

  public static int resId2131494129 = 2131494129;

  public static int resId2131494255 = 2131494255;

  public static int resId2131494348 = 2131494348;

  /**
   * Java rejects two fields with the same name in one class, so adding a resId field for a number
   * that is already here fails to compile. As long as each initial value matches its name, that
   * rule also keeps the values in this block distinct.
   */
  public static int resId2131494404 = 2131494404;

  public static int resId2131494468 = 2131494468;

  public static int resId2131494533 = 2131494533;

  public static int resId2131494598 = 2131494598;

  public static int resId2131492907 = 2131492907;

  public static int resId2131493029 = 2131493029;

  public static int resId2131493132 = 2131493132;

  public static int resId2131493286 = 2131493286;

  public static int resId2131493423 = 2131493423;

  public static int resId2131493566 = 2131493566;

  public static int resId2131493685 = 2131493685;

  public static int resId2131493810 = 2131493810;

  public static int resId2131493927 = 2131493927;

  public static int resId2131494020 = 2131494020;

  public static int resId2131494130 = 2131494130;

  public static int resId2131494256 = 2131494256;

  public static int resId2131494349 = 2131494349;

  public static int resId2131494405 = 2131494405;

  public static int resId2131494473 = 2131494473;

  public static int resId2131494534 = 2131494534;

  public static int resId2131494600 = 2131494600;

  public static int resId2131492908 = 2131492908;

  public static int resId2131493030 = 2131493030;

  public static int resId2131493133 = 2131493133;

  public static int resId2131493287 = 2131493287;

  public static int resId2131493428 = 2131493428;

  public static int resId2131493578 = 2131493578;

  public static int resId2131493688 = 2131493688;

  public static int resId2131493811 = 2131493811;

  public static int resId2131493928 = 2131493928;

  public static int resId2131494021 = 2131494021;

  public static int resId2131494131 = 2131494131;

  public static int resId2131494258 = 2131494258;

  public static int resId2131494350 = 2131494350;

  public static int resId2131494406 = 2131494406;

  public static int resId2131494475 = 2131494475;

  public static int resId2131494535 = 2131494535;

  public static int resId2131494601 = 2131494601;

  public static int resId2131492909 = 2131492909;

  public static int resId2131493036 = 2131493036;

  public static int resId2131493136 = 2131493136;

  public static int resId2131493288 = 2131493288;

  public static int resId2131493430 = 2131493430;

  public static int resId2131493580 = 2131493580;

  public static int resId2131493690 = 2131493690;

  public static int resId2131493812 = 2131493812;

  public static int resId2131493934 = 2131493934;

  public static int resId2131494022 = 2131494022;

  public static int resId2131494134 = 2131494134;

  public static int resId2131494261 = 2131494261;

  /**
   * No volatile or lock guards these fields. When one thread reassigns a value, another thread is
   * only guaranteed to see the new value if the two threads share some other happens-before link,
   * such as a common lock.
   */
  public static int resId2131494351 = 2131494351;

  public static int resId2131494407 = 2131494407;

  public static int resId2131494476 = 2131494476;

  public static int resId2131494536 = 2131494536;

  public static int resId2131494602 = 2131494602;

  public static int resId2131492910 = 2131492910;

  public static int resId2131493037 = 2131493037;

  public static int resId2131493137 = 2131493137;

  public static int resId2131493289 = 2131493289;

  public static int resId2131493431 = 2131493431;

  public static int resId2131493581 = 2131493581;

  public static int resId2131493691 = 2131493691;

  public static int resId2131493816 = 2131493816;

  public static int resId2131493935 = 2131493935;

  public static int resId2131494023 = 2131494023;

  public static int resId2131494141 = 2131494141;

  public static int resId2131494262 = 2131494262;

  public static int resId2131494352 = 2131494352;

  public static int resId2131494409 = 2131494409;

  public static int resId2131494477 = 2131494477;

  public static int resId2131494538 = 2131494538;

  public static int resId2131494603 = 2131494603;

  public static int resId2131492911 = 2131492911;

  public static int resId2131493038 = 2131493038;

  public static int resId2131493140 = 2131493140;

  public static int resId2131493293 = 2131493293;

  public static int resId2131493433 = 2131493433;

  public static int resId2131493584 = 2131493584;

  public static int resId2131493692 = 2131493692;

  public static int resId2131493824 = 2131493824;

  public static int resId2131493936 = 2131493936;

  public static int resId2131494024 = 2131494024;

  public static int resId2131494142 = 2131494142;

  public static int resId2131494264 = 2131494264;

  public static int resId2131494353 = 2131494353;

  public static int resId2131494410 = 2131494410;

  public static int resId2131494478 = 2131494478;

  public static int resId2131494539 = 2131494539;

  public static int resId2131494604 = 2131494604;

  public static int resId2131492912 = 2131492912;

  public static int resId2131493039 = 2131493039;

  public static int resId2131493141 = 2131493141;

  public static int resId2131493294 = 2131493294;

  public static int resId2131493437 = 2131493437;

  public static int resId2131493585 = 2131493585;

  public static int resId2131493693 = 2131493693;

  public static int resId2131493826 = 2131493826;

  public static int resId2131493938 = 2131493938;

  public static int resId2131494028 = 2131494028;

  public static int resId2131494143 = 2131494143;

  /**
   * The name is fixed at compile time, but the value can be reassigned. After a write such as
   * resId2131494266 = 5, the name no longer matches the value, so code that needs the current
   * number has to read the field rather than rely on its name.
   */
  public static int resId2131494266 = 2131494266;

  public static int resId2131494354 = 2131494354;

  public static int resId2131494411 = 2131494411;

  public static int resId2131494479 = 2131494479;

  public static int resId2131494540 = 2131494540;

  public static int resId2131494605 = 2131494605;

  public static int resId2131492913 = 2131492913;

  public static int resId2131493040 = 2131493040;

  public static int resId2131493142 = 2131493142;

  public static int resId2131493298 = 2131493298;

  public static int resId2131493438 = 2131493438;

  public static int resId2131493586 = 2131493586;

  public static int resId2131493695 = 2131493695;

  public static int resId2131493827 = 2131493827;

  public static int resId2131493939 = 2131493939;

  public static int resId2131494029 = 2131494029;

  public static int resId2131494144 = 2131494144;

  public static int resId2131494268 = 2131494268;

  public static int resId2131494355 = 2131494355;

  public static int resId2131494413 = 2131494413;

  public static int resId2131494480 = 2131494480;

  public static int resId2131494544 = 2131494544;

  public static int resId2131494607 = 2131494607;

  public static int resId2131492914 = 2131492914;

  public static int resId2131493043 = 2131493043;

  public static int resId2131493143 = 2131493143;

  public static int resId2131493299 = 2131493299;

  public static int resId2131493439 = 2131493439;

  public static int resId2131493587 = 2131493587;

  public static int resId2131493696 = 2131493696;

  public static int resId2131493828 = 2131493828;

  public static int resId2131493940 = 2131493940;

  public static int resId2131494030 = 2131494030;

  public static int resId2131494145 = 2131494145;

  public static int resId2131494269 = 2131494269;

  public static int resId2131494357 = 2131494357;

  public static int resId2131494414 = 2131494414;

  public static int resId2131494481 = 2131494481;

  public static int resId2131494545 = 2131494545;

  public static int resId2131494608 = 2131494608;

  public static int resId2131492915 = 2131492915;

  public static int resId2131493044 = 2131493044;

  public static int resId2131493149 = 2131493149;

  public static int resId2131493300 = 2131493300;

  public static int resId2131493440 = 2131493440;

  public static int resId2131493591 = 2131493591;

  public static int resId2131493699 = 2131493699;

  public static int resId2131493830 = 2131493830;

  public static int resId2131493941 = 2131493941;

  public static int resId2131494031 = 2131494031;

  /**
   * Because the field is not final, it is not a constant expression and cannot be a case label in
   * a switch. Code that tests a value against it compares with == or an if chain instead.
   */
  public static int resId2131494146 = 2131494146;

  public static int resId2131494277 = 2131494277;

  public static int resId2131494358 = 2131494358;

  public static int resId2131494415 = 2131494415;

  public static int resId2131494483 = 2131494483;

  public static int resId2131494546 = 2131494546;

  public static int resId2131494609 = 2131494609;

  public static int resId2131492916 = 2131492916;

  public static int resId2131493045 = 2131493045;

  public static int resId2131493150 = 2131493150;

  public static int resId2131493308 = 2131493308;

  public static int resId2131493443 = 2131493443;

  public static int resId2131493592 = 2131493592;

  public static int resId2131493709 = 2131493709;

  public static int resId2131493835 = 2131493835;

  public static int resId2131493942 = 2131493942;

  public static int resId2131494032 = 2131494032;

  public static int resId2131494147 = 2131494147;

  public static int resId2131494278 = 2131494278;

  public static int resId2131494359 = 2131494359;

  public static int resId2131494416 = 2131494416;

  public static int resId2131494484 = 2131494484;

  public static int resId2131494547 = 2131494547;

  public static int resId2131494610 = 2131494610;

  public static int resId2131492917 = 2131492917;

  public static int resId2131493046 = 2131493046;

  public static int resId2131493153 = 2131493153;

  public static int resId2131493309 = 2131493309;

  public static int resId2131493444 = 2131493444;

  public static int resId2131493594 = 2131493594;

  public static int resId2131493716 = 2131493716;

  public static int resId2131493836 = 2131493836;

  public static int resId2131493943 = 2131493943;

  public static int resId2131494033 = 2131494033;

  public static int resId2131494148 = 2131494148;

  public static int resId2131494279 = 2131494279;

  public static int resId2131494360 = 2131494360;

  public static int resId2131494417 = 2131494417;

  public static int resId2131494485 = 2131494485;

  public static int resId2131494549 = 2131494549;

  public static int resId2131494611 = 2131494611;

  public static int resId2131492918 = 2131492918;

  public static int resId2131493047 = 2131493047;

  public static int resId2131493154 = 2131493154;

  public static int resId2131493310 = 2131493310;

  public static int resId2131493449 = 2131493449;

  public static int resId2131493596 = 2131493596;

  public static int resId2131493731 = 2131493731;

  public static int resId2131493837 = 2131493837;

  public static int resId2131493944 = 2131493944;

  public static int resId2131494034 = 2131494034;

  public static int resId2131494149 = 2131494149;

  public static int resId2131494283 = 2131494283;

  public static int resId2131494361 = 2131494361;

  public static int resId2131494418 = 2131494418;

  public static int resId2131494486 = 2131494486;

  public static int resId2131494550 = 2131494550;

  public static int resId2131494612 = 2131494612;

  public static int resId2131492919 = 2131492919;

  public static int resId2131493048 = 2131493048;

  public static int resId2131493155 = 2131493155;

  public static int resId2131493311 = 2131493311;

  public static int resId2131493450 = 2131493450;

  public static int resId2131493597 = 2131493597;

  public static int resId2131493746 = 2131493746;

  public static int resId2131493838 = 2131493838;

  public static int resId2131493945 = 2131493945;

  public static int resId2131494035 = 2131494035;

  public static int resId2131494157 = 2131494157;

  public static int resId2131494284 = 2131494284;

  public static int resId2131494362 = 2131494362;

  public static int resId2131494419 = 2131494419;

  public static int resId2131494487 = 2131494487;

  public static int resId2131494551 = 2131494551;

  public static int resId2131494613 = 2131494613;

  /**
   * This run starts at 2131492925, six above the 2131492919 that opened the run before it, so the
   * run starts do not always step by one.
   */
  public static int resId2131492925 = 2131492925;

  public static int resId2131493049 = 2131493049;

  public static int resId2131493156 = 2131493156;

  public static int resId2131493312 = 2131493312;

  public static int resId2131493451 = 2131493451;

  public static int resId2131493598 = 2131493598;

  public static int resId2131493747 = 2131493747;

  public static int resId2131493839 = 2131493839;

  public static int resId2131493948 = 2131493948;

  public static int resId2131494037 = 2131494037;

  public static int resId2131494158 = 2131494158;

  public static int resId2131494289 = 2131494289;

  public static int resId2131494363 = 2131494363;

  public static int resId2131494421 = 2131494421;

  public static int resId2131494488 = 2131494488;

  public static int resId2131494552 = 2131494552;

  public static int resId2131494614 = 2131494614;

  public static int resId2131492927 = 2131492927;

  public static int resId2131493051 = 2131493051;

  public static int resId2131493157 = 2131493157;

  public static int resId2131493313 = 2131493313;

  public static int resId2131493453 = 2131493453;

  public static int resId2131493599 = 2131493599;

  public static int resId2131493748 = 2131493748;

  public static int resId2131493840 = 2131493840;

  /**
   * Adding two of these values overflows int arithmetic. For example, 2131492904 + 2131493026 is
   * 4262985930, which exceeds Integer.MAX_VALUE and wraps to 4262985930 - 4294967296 = -31981366.
   * Any arithmetic on them therefore needs long.
   */
  public static int resId2131493953 = 2131493953;

  public static int resId2131494038 = 2131494038;

  public static int resId2131494177 = 2131494177;

  public static int resId2131494293 = 2131494293;

  public static int resId2131494364 = 2131494364;

  public static int resId2131494422 = 2131494422;

  public static int resId2131494491 = 2131494491;

  public static int resId2131494553 = 2131494553;

  public static int resId2131494615 = 2131494615;

  public static int resId2131492928 = 2131492928;

  public static int resId2131493052 = 2131493052;

  public static int resId2131493179 = 2131493179;

  public static int resId2131493321 = 2131493321;

  public static int resId2131493455 = 2131493455;

  public static int resId2131493602 = 2131493602;

  public static int resId2131493751 = 2131493751;

  public static int resId2131493843 = 2131493843;

  public static int resId2131493955 = 2131493955;

  public static int resId2131494043 = 2131494043;

  public static int resId2131494178 = 2131494178;

  public static int resId2131494296 = 2131494296;

  public static int resId2131494365 = 2131494365;

  public static int resId2131494423 = 2131494423;

  public static int resId2131494492 = 2131494492;

  public static int resId2131494554 = 2131494554;

  public static int resId2131494616 = 2131494616;

  public static int resId2131492929 = 2131492929;

  public static int resId2131493053 = 2131493053;

  public static int resId2131493180 = 2131493180;

  public static int resId2131493322 = 2131493322;

  public static int resId2131493456 = 2131493456;

  public static int resId2131493603 = 2131493603;

  public static int resId2131493752 = 2131493752;

  public static int resId2131493847 = 2131493847;

  public static int resId2131493957 = 2131493957;

  public static int resId2131494045 = 2131494045;

  public static int resId2131494180 = 2131494180;

  public static int resId2131494299 = 2131494299;

  public static int resId2131494368 = 2131494368;

  public static int resId2131494424 = 2131494424;

  public static int resId2131494493 = 2131494493;

  public static int resId2131494555 = 2131494555;

  public static int resId2131494617 = 2131494617;

  public static int resId2131492935 = 2131492935;

  public static int resId2131493054 = 2131493054;

  public static int resId2131493188 = 2131493188;

  public static int resId2131493323 = 2131493323;

  public static int resId2131493467 = 2131493467;

  public static int resId2131493604 = 2131493604;

  public static int resId2131493753 = 2131493753;

  public static int resId2131493848 = 2131493848;

  public static int resId2131493958 = 2131493958;

  public static int resId2131494050 = 2131494050;

  public static int resId2131494182 = 2131494182;

  public static int resId2131494300 = 2131494300;

  public static int resId2131494369 = 2131494369;

  public static int resId2131494425 = 2131494425;

  public static int resId2131494494 = 2131494494;

  public static int resId2131494556 = 2131494556;

  public static int resId2131494618 = 2131494618;

  public static int resId2131492938 = 2131492938;

  public static int resId2131493055 = 2131493055;

  public static int resId2131493189 = 2131493189;

  public static int resId2131493332 = 2131493332;

  public static int resId2131493474 = 2131493474;

  public static int resId2131493605 = 2131493605;

  public static int resId2131493760 = 2131493760;

  public static int resId2131493849 = 2131493849;

  public static int resId2131493963 = 2131493963;

  public static int resId2131494052 = 2131494052;

  public static int resId2131494183 = 2131494183;

  public static int resId2131494303 = 2131494303;

  public static int resId2131494370 = 2131494370;

  public static int resId2131494426 = 2131494426;

  public static int resId2131494495 = 2131494495;

  public static int resId2131494557 = 2131494557;

  public static int resId2131494619 = 2131494619;

  public static int resId2131492939 = 2131492939;

  public static int resId2131493056 = 2131493056;

  public static int resId2131493192 = 2131493192;

  public static int resId2131493339 = 2131493339;

  public static int resId2131493477 = 2131493477;

  public static int resId2131493613 = 2131493613;

  public static int resId2131493761 = 2131493761;

  public static int resId2131493851 = 2131493851;

  public static int resId2131493964 = 2131493964;

  public static int resId2131494053 = 2131494053;

  public static int resId2131494185 = 2131494185;

  public static int resId2131494306 = 2131494306;

  public static int resId2131494371 = 2131494371;

  public static int resId2131494427 = 2131494427;

  public static int resId2131494496 = 2131494496;

  public static int resId2131494558 = 2131494558;

  public static int resId2131494620 = 2131494620;

  public static int resId2131492940 = 2131492940;

  public static int resId2131493057 = 2131493057;

  public static int resId2131493193 = 2131493193;

  public static int resId2131493340 = 2131493340;

  public static int resId2131493478 = 2131493478;

  public static int resId2131493623 = 2131493623;

  public static int resId2131493762 = 2131493762;

  public static int resId2131493855 = 2131493855;

  public static int resId2131493965 = 2131493965;

  public static int resId2131494054 = 2131494054;

  public static int resId2131494189 = 2131494189;

  public static int resId2131494309 = 2131494309;

  public static int resId2131494372 = 2131494372;

  public static int resId2131494428 = 2131494428;

  public static int resId2131494497 = 2131494497;

  public static int resId2131494559 = 2131494559;

  public static int resId2131494621 = 2131494621;

  public static int resId2131492941 = 2131492941;

  public static int resId2131493059 = 2131493059;

  public static int resId2131493194 = 2131493194;

  public static int resId2131493348 = 2131493348;

  public static int resId2131493481 = 2131493481;

  public static int resId2131493624 = 2131493624;

  public static int resId2131493765 = 2131493765;

  public static int resId2131493858 = 2131493858;

  public static int resId2131493966 = 2131493966;

  public static int resId2131494055 = 2131494055;

  public static int resId2131494190 = 2131494190;

  public static int resId2131494311 = 2131494311;

  public static int resId2131494373 = 2131494373;

  public static int resId2131494429 = 2131494429;

  public static int resId2131494498 = 2131494498;

  public static int resId2131494560 = 2131494560;

  public static int resId2131494622 = 2131494622;

  public static int resId2131492947 = 2131492947;

  public static int resId2131493060 = 2131493060;

  public static int resId2131493206 = 2131493206;

  public static int resId2131493351 = 2131493351;

  public static int resId2131493490 = 2131493490;

  public static int resId2131493625 = 2131493625;

  public static int resId2131493766 = 2131493766;

  public static int resId2131493862 = 2131493862;

  public static int resId2131493967 = 2131493967;

  public static int resId2131494059 = 2131494059;

  public static int resId2131494192 = 2131494192;

  public static int resId2131494313 = 2131494313;

  public static int resId2131494374 = 2131494374;

  public static int resId2131494431 = 2131494431;

  public static int resId2131494499 = 2131494499;

  public static int resId2131494561 = 2131494561;

  public static int resId2131494623 = 2131494623;

  /**
   * The run start falls here to 2131492865, below every start before it, and this run holds 18
   * fields where the previous run held 17. Neither the run length nor the order of starts is
   * fixed, so no index can be worked out from a field's place in the block.
   */
  public static int resId2131492865 = 2131492865;

  public static int resId2131492954 = 2131492954;

  public static int resId2131493061 = 2131493061;

  public static int resId2131493207 = 2131493207;

  public static int resId2131493354 = 2131493354;

  public static int resId2131493492 = 2131493492;

  public static int resId2131493627 = 2131493627;

  public static int resId2131493775 = 2131493775;

  public static int resId2131493863 = 2131493863;

  public static int resId2131493968 = 2131493968;

  public static int resId2131494061 = 2131494061;

  public static int resId2131494193 = 2131494193;

  public static int resId2131494314 = 2131494314;

  public static int resId2131494375 = 2131494375;

  public static int resId2131494432 = 2131494432;

  public static int resId2131494500 = 2131494500;

  public static int resId2131494562 = 2131494562;

  public static int resId2131494624 = 2131494624;

  public static int resId2131492866 = 2131492866;

  public static int resId2131492963 = 2131492963;

  public static int resId2131493062 = 2131493062;

  public static int resId2131493208 = 2131493208;

  public static int resId2131493358 = 2131493358;

  public static int resId2131493493 = 2131493493;

  public static int resId2131493628 = 2131493628;

  public static int resId2131493777 = 2131493777;

  public static int resId2131493864 = 2131493864;

  public static int resId2131493969 = 2131493969;

  public static int resId2131494062 = 2131494062;

  public static int resId2131494195 = 2131494195;

  public static int resId2131494316 = 2131494316;

  public static int resId2131494376 = 2131494376;

  public static int resId2131494433 = 2131494433;

  public static int resId2131494501 = 2131494501;

  public static int resId2131494565 = 2131494565;

  public static int resId2131494625 = 2131494625;

  public static int resId2131492867 = 2131492867;

  public static int resId2131492964 = 2131492964;

  public static int resId2131493063 = 2131493063;

  public static int resId2131493217 = 2131493217;

  public static int resId2131493361 = 2131493361;

  public static int resId2131493499 = 2131493499;

  public static int resId2131493629 = 2131493629;

  public static int resId2131493778 = 2131493778;

  public static int resId2131493865 = 2131493865;

  public static int resId2131493970 = 2131493970;

  public static int resId2131494063 = 2131494063;

  public static int resId2131494198 = 2131494198;

  public static int resId2131494317 = 2131494317;

  public static int resId2131494377 = 2131494377;

  public static int resId2131494434 = 2131494434;

  public static int resId2131494502 = 2131494502;

  public static int resId2131494566 = 2131494566;

  public static int resId2131494626 = 2131494626;

  /**
   * This run starts at 2131492868 and the next one at 2131492870, so 2131492869 has no field in
   * this block. A missing number simply means there is no field; naming a field that does not
   * exist is a compile error, not a read of zero.
   */
  public static int resId2131492868 = 2131492868;

  public static int resId2131492965 = 2131492965;

  public static int resId2131493065 = 2131493065;

  public static int resId2131493218 = 2131493218;

  public static int resId2131493366 = 2131493366;

  public static int resId2131493500 = 2131493500;

  public static int resId2131493630 = 2131493630;

  public static int resId2131493779 = 2131493779;

  public static int resId2131493866 = 2131493866;

  public static int resId2131493971 = 2131493971;

  public static int resId2131494064 = 2131494064;

  public static int resId2131494199 = 2131494199;

  public static int resId2131494318 = 2131494318;

  public static int resId2131494378 = 2131494378;

  public static int resId2131494435 = 2131494435;

  public static int resId2131494503 = 2131494503;

  public static int resId2131494567 = 2131494567;

  public static int resId2131494627 = 2131494627;

  public static int resId2131492870 = 2131492870;

  public static int resId2131492966 = 2131492966;

  public static int resId2131493069 = 2131493069;

  public static int resId2131493219 = 2131493219;

  public static int resId2131493367 = 2131493367;

  public static int resId2131493501 = 2131493501;

  public static int resId2131493631 = 2131493631;

  public static int resId2131493780 = 2131493780;

  public static int resId2131493867 = 2131493867;

  public static int resId2131493972 = 2131493972;

  public static int resId2131494066 = 2131494066;

  public static int resId2131494200 = 2131494200;

  public static int resId2131494320 = 2131494320;

  public static int resId2131494379 = 2131494379;

  public static int resId2131494438 = 2131494438;

  public static int resId2131494504 = 2131494504;

  public static int resId2131494568 = 2131494568;

  public static int resId2131494628 = 2131494628;

  public static int resId2131492872 = 2131492872;

  public static int resId2131492967 = 2131492967;

  public static int resId2131493073 = 2131493073;

  public static int resId2131493220 = 2131493220;

  public static int resId2131493368 = 2131493368;

  public static int resId2131493503 = 2131493503;

  public static int resId2131493632 = 2131493632;

  public static int resId2131493782 = 2131493782;

  public static int resId2131493868 = 2131493868;

  public static int resId2131493973 = 2131493973;

  public static int resId2131494067 = 2131494067;

  public static int resId2131494202 = 2131494202;

  public static int resId2131494321 = 2131494321;

  public static int resId2131494380 = 2131494380;

  public static int resId2131494439 = 2131494439;

  public static int resId2131494505 = 2131494505;

  public static int resId2131494570 = 2131494570;

  public static int resId2131494629 = 2131494629;

  public static int resId2131492873 = 2131492873;

  public static int resId2131492973 = 2131492973;

  public static int resId2131493074 = 2131493074;

  public static int resId2131493221 = 2131493221;

  public static int resId2131493369 = 2131493369;

  public static int resId2131493506 = 2131493506;

  public static int resId2131493633 = 2131493633;

  public static int resId2131493783 = 2131493783;

  public static int resId2131493869 = 2131493869;

  public static int resId2131493974 = 2131493974;

  public static int resId2131494068 = 2131494068;

  public static int resId2131494206 = 2131494206;

  public static int resId2131494322 = 2131494322;

  public static int resId2131494381 = 2131494381;

  public static int resId2131494440 = 2131494440;

  public static int resId2131494506 = 2131494506;

  public static int resId2131494571 = 2131494571;

  public static int resId2131494630 = 2131494630;

  public static int resId2131492874 = 2131492874;

  public static int resId2131492977 = 2131492977;

  public static int resId2131493077 = 2131493077;

  public static int resId2131493222 = 2131493222;

  public static int resId2131493370 = 2131493370;

  public static int resId2131493507 = 2131493507;

  public static int resId2131493634 = 2131493634;

  public static int resId2131493784 = 2131493784;

  public static int resId2131493870 = 2131493870;

  public static int resId2131493975 = 2131493975;

  public static int resId2131494069 = 2131494069;

  public static int resId2131494210 = 2131494210;

  public static int resId2131494323 = 2131494323;

  public static int resId2131494382 = 2131494382;

  public static int resId2131494441 = 2131494441;

  public static int resId2131494507 = 2131494507;

  public static int resId2131494572 = 2131494572;

  public static int resId2131494631 = 2131494631;

  /**
   * This run has 17 fields, one fewer than the runs on either side. After 2131494508 it goes
   * straight to 2131494632, with no value in between as its neighbours have.
   */
  public static int resId2131492883 = 2131492883;

  public static int resId2131492978 = 2131492978;

  public static int resId2131493078 = 2131493078;

  public static int resId2131493240 = 2131493240;

  public static int resId2131493374 = 2131493374;

  public static int resId2131493508 = 2131493508;

  public static int resId2131493636 = 2131493636;

  public static int resId2131493785 = 2131493785;

  public static int resId2131493873 = 2131493873;

  public static int resId2131493976 = 2131493976;

  public static int resId2131494071 = 2131494071;

  public static int resId2131494211 = 2131494211;

  public static int resId2131494324 = 2131494324;

  public static int resId2131494383 = 2131494383;

  public static int resId2131494442 = 2131494442;

  public static int resId2131494508 = 2131494508;

  public static int resId2131494632 = 2131494632;

  /**
   * The run length goes back to 18 here. Adding or removing a field anywhere in the block only
   * changes its own run, because no field refers to another.
   */
  public static int resId2131492886 = 2131492886;

  public static int resId2131492980 = 2131492980;

  public static int resId2131493090 = 2131493090;

  public static int resId2131493250 = 2131493250;

  public static int resId2131493375 = 2131493375;

  public static int resId2131493509 = 2131493509;

  public static int resId2131493637 = 2131493637;

  public static int resId2131493786 = 2131493786;

  public static int resId2131493874 = 2131493874;

  public static int resId2131493980 = 2131493980;

  public static int resId2131494072 = 2131494072;

  public static int resId2131494215 = 2131494215;

  public static int resId2131494325 = 2131494325;

  public static int resId2131494384 = 2131494384;

  public static int resId2131494444 = 2131494444;

  public static int resId2131494509 = 2131494509;

  public static int resId2131494574 = 2131494574;

  public static int resId2131494633 = 2131494633;

  public static int resId2131492888 = 2131492888;

  public static int resId2131492982 = 2131492982;

  public static int resId2131493091 = 2131493091;

  public static int resId2131493251 = 2131493251;

  public static int resId2131493376 = 2131493376;

  public static int resId2131493510 = 2131493510;

  public static int resId2131493640 = 2131493640;

  public static int resId2131493787 = 2131493787;

  public static int resId2131493875 = 2131493875;

  public static int resId2131493981 = 2131493981;

  public static int resId2131494076 = 2131494076;

  public static int resId2131494216 = 2131494216;

  public static int resId2131494326 = 2131494326;

  public static int resId2131494385 = 2131494385;

  public static int resId2131494445 = 2131494445;

  public static int resId2131494510 = 2131494510;

  public static int resId2131494575 = 2131494575;

  public static int resId2131494634 = 2131494634;

  public static int resId2131492889 = 2131492889;

  public static int resId2131492983 = 2131492983;

  public static int resId2131493093 = 2131493093;

  public static int resId2131493252 = 2131493252;

  public static int resId2131493378 = 2131493378;

  public static int resId2131493511 = 2131493511;

  public static int resId2131493641 = 2131493641;

  public static int resId2131493788 = 2131493788;

  public static int resId2131493876 = 2131493876;

  public static int resId2131493982 = 2131493982;

  public static int resId2131494077 = 2131494077;

  public static int resId2131494217 = 2131494217;

  public static int resId2131494327 = 2131494327;

  public static int resId2131494386 = 2131494386;

  public static int resId2131494446 = 2131494446;

  public static int resId2131494511 = 2131494511;

  public static int resId2131494578 = 2131494578;

  public static int resId2131494635 = 2131494635;

  public static int resId2131492890 = 2131492890;

  public static int resId2131492984 = 2131492984;

  public static int resId2131493094 = 2131493094;

  public static int resId2131493254 = 2131493254;

  public static int resId2131493380 = 2131493380;

  public static int resId2131493514 = 2131493514;

  public static int resId2131493642 = 2131493642;

  public static int resId2131493789 = 2131493789;

  public static int resId2131493877 = 2131493877;

  public static int resId2131493983 = 2131493983;

  public static int resId2131494081 = 2131494081;

  public static int resId2131494218 = 2131494218;

  public static int resId2131494328 = 2131494328;

  public static int resId2131494387 = 2131494387;

  public static int resId2131494447 = 2131494447;

  public static int resId2131494512 = 2131494512;

  public static int resId2131494579 = 2131494579;

  public static int resId2131494636 = 2131494636;

  public static int resId2131492891 = 2131492891;

  public static int resId2131492985 = 2131492985;

  public static int resId2131493095 = 2131493095;

  public static int resId2131493255 = 2131493255;

  public static int resId2131493381 = 2131493381;

  public static int resId2131493516 = 2131493516;

  public static int resId2131493650 = 2131493650;

  public static int resId2131493790 = 2131493790;

  public static int resId2131493893 = 2131493893;

  public static int resId2131493984 = 2131493984;

  public static int resId2131494082 = 2131494082;

  public static int resId2131494219 = 2131494219;

  public static int resId2131494329 = 2131494329;

  public static int resId2131494388 = 2131494388;

  public static int resId2131494448 = 2131494448;

  public static int resId2131494513 = 2131494513;

  public static int resId2131494580 = 2131494580;

  public static int resId2131494637 = 2131494637;

  public static int resId2131492892 = 2131492892;

  public static int resId2131492986 = 2131492986;

  public static int resId2131493096 = 2131493096;

  public static int resId2131493258 = 2131493258;

  public static int resId2131493385 = 2131493385;

  public static int resId2131493529 = 2131493529;

  public static int resId2131493656 = 2131493656;

  public static int resId2131493792 = 2131493792;

  public static int resId2131493894 = 2131493894;

  public static int resId2131493988 = 2131493988;

  public static int resId2131494083 = 2131494083;

  public static int resId2131494220 = 2131494220;

  public static int resId2131494330 = 2131494330;

  public static int resId2131494390 = 2131494390;

  public static int resId2131494449 = 2131494449;

  public static int resId2131494515 = 2131494515;

  public static int resId2131494581 = 2131494581;

  public static int resId2131494638 = 2131494638;

  public static int resId2131492893 = 2131492893;

  public static int resId2131492990 = 2131492990;

  public static int resId2131493097 = 2131493097;

  public static int resId2131493259 = 2131493259;

  public static int resId2131493387 = 2131493387;

  public static int resId2131493532 = 2131493532;

  public static int resId2131493659 = 2131493659;

  public static int resId2131493793 = 2131493793;

  public static int resId2131493895 = 2131493895;

  public static int resId2131493990 = 2131493990;

  public static int resId2131494084 = 2131494084;

  public static int resId2131494229 = 2131494229;

  public static int resId2131494331 = 2131494331;

  public static int resId2131494391 = 2131494391;

  public static int resId2131494450 = 2131494450;

  public static int resId2131494516 = 2131494516;

  public static int resId2131494582 = 2131494582;

  public static int resId2131494639 = 2131494639;

  public static int resId2131492894 = 2131492894;

  public static int resId2131492991 = 2131492991;

  public static int resId2131493098 = 2131493098;

  public static int resId2131493266 = 2131493266;

  public static int resId2131493391 = 2131493391;

  public static int resId2131493534 = 2131493534;

  public static int resId2131493660 = 2131493660;

  public static int resId2131493794 = 2131493794;

  public static int resId2131493896 = 2131493896;

  public static int resId2131493991 = 2131493991;

  public static int resId2131494085 = 2131494085;

  public static int resId2131494233 = 2131494233;

  public static int resId2131494332 = 2131494332;

  public static int resId2131494392 = 2131494392;

  public static int resId2131494451 = 2131494451;

  public static int resId2131494519 = 2131494519;

  public static int resId2131494584 = 2131494584;

  public static int resId2131494640 = 2131494640;

  public static int resId2131492895 = 2131492895;

  public static int resId2131492992 = 2131492992;

  public static int resId2131493099 = 2131493099;

  public static int resId2131493267 = 2131493267;

  public static int resId2131493393 = 2131493393;

  public static int resId2131493535 = 2131493535;

  public static int resId2131493661 = 2131493661;

  public static int resId2131493795 = 2131493795;

  public static int resId2131493897 = 2131493897;

  public static int resId2131493992 = 2131493992;

  public static int resId2131494086 = 2131494086;

  public static int resId2131494234 = 2131494234;

  public static int resId2131494333 = 2131494333;

  public static int resId2131494393 = 2131494393;

  public static int resId2131494452 = 2131494452;

  public static int resId2131494520 = 2131494520;

  public static int resId2131494586 = 2131494586;

  public static int resId2131494641 = 2131494641;

  public static int resId2131492896 = 2131492896;

  public static int resId2131492993 = 2131492993;

  public static int resId2131493120 = 2131493120;

  public static int resId2131493268 = 2131493268;

  public static int resId2131493394 = 2131493394;

  public static int resId2131493537 = 2131493537;

  public static int resId2131493662 = 2131493662;

  public static int resId2131493796 = 2131493796;

  public static int resId2131493898 = 2131493898;

  public static int resId2131493995 = 2131493995;

  public static int resId2131494098 = 2131494098;

  public static int resId2131494243 = 2131494243;

  public static int resId2131494334 = 2131494334;

  public static int resId2131494394 = 2131494394;

  public static int resId2131494453 = 2131494453;

  public static int resId2131494521 = 2131494521;

  public static int resId2131494587 = 2131494587;

  public static int resId2131494642 = 2131494642;

  public static int resId2131492897 = 2131492897;

  public static int resId2131492997 = 2131492997;

  public static int resId2131493121 = 2131493121;

  public static int resId2131493269 = 2131493269;

  public static int resId2131493397 = 2131493397;

  public static int resId2131493538 = 2131493538;

  public static int resId2131493663 = 2131493663;

  public static int resId2131493798 = 2131493798;

  public static int resId2131493899 = 2131493899;

  public static int resId2131493996 = 2131493996;

  public static int resId2131494099 = 2131494099;

  public static int resId2131494244 = 2131494244;

  public static int resId2131494335 = 2131494335;

  public static int resId2131494395 = 2131494395;

  public static int resId2131494455 = 2131494455;

  public static int resId2131494522 = 2131494522;

  public static int resId2131494588 = 2131494588;

  public static int resId2131494643 = 2131494643;

  public static int resId2131492898 = 2131492898;

  public static int resId2131493015 = 2131493015;

  public static int resId2131493122 = 2131493122;

  public static int resId2131493270 = 2131493270;

  public static int resId2131493398 = 2131493398;

  public static int resId2131493543 = 2131493543;

  public static int resId2131493664 = 2131493664;

  public static int resId2131493799 = 2131493799;

  public static int resId2131493900 = 2131493900;

  public static int resId2131493997 = 2131493997;

  public static int resId2131494109 = 2131494109;

  public static int resId2131494245 = 2131494245;

  public static int resId2131494336 = 2131494336;

  public static int resId2131494396 = 2131494396;

  public static int resId2131494456 = 2131494456;

  public static int resId2131494523 = 2131494523;

  public static int resId2131494589 = 2131494589;

  public static int resId2131494644 = 2131494644;

  public static int resId2131492899 = 2131492899;

  public static int resId2131493018 = 2131493018;

  public static int resId2131493123 = 2131493123;

  public static int resId2131493272 = 2131493272;

  public static int resId2131493401 = 2131493401;

  public static int resId2131493544 = 2131493544;

  public static int resId2131493665 = 2131493665;

  public static int resId2131493800 = 2131493800;

  public static int resId2131493901 = 2131493901;

  public static int resId2131493998 = 2131493998;

  public static int resId2131494110 = 2131494110;

  public static int resId2131494246 = 2131494246;

  public static int resId2131494337 = 2131494337;

  public static int resId2131494397 = 2131494397;

  public static int resId2131494457 = 2131494457;

  public static int resId2131494524 = 2131494524;

  public static int resId2131494590 = 2131494590;

  public static int resId2131494645 = 2131494645;

  public static int resId2131492900 = 2131492900;

  public static int resId2131493022 = 2131493022;

  public static int resId2131493124 = 2131493124;

  public static int resId2131493273 = 2131493273;

  public static int resId2131493402 = 2131493402;

  public static int resId2131493545 = 2131493545;

  public static int resId2131493670 = 2131493670;

  public static int resId2131493801 = 2131493801;

  public static int resId2131493902 = 2131493902;

  public static int resId2131494001 = 2131494001;

  public static int resId2131494111 = 2131494111;

  public static int resId2131494247 = 2131494247;

  public static int resId2131494338 = 2131494338;

  public static int resId2131494398 = 2131494398;

  public static int resId2131494459 = 2131494459;

  public static int resId2131494525 = 2131494525;

  public static int resId2131494591 = 2131494591;

  public static int resId2131494646 = 2131494646;

  public static int resId2131492901 = 2131492901;

  public static int resId2131493023 = 2131493023;

  public static int resId2131493125 = 2131493125;

  public static int resId2131493276 = 2131493276;

  public static int resId2131493406 = 2131493406;

  public static int resId2131493549 = 2131493549;

  public static int resId2131493671 = 2131493671;

  public static int resId2131493802 = 2131493802;

  public static int resId2131493904 = 2131493904;

  public static int resId2131494003 = 2131494003;

  public static int resId2131494112 = 2131494112;

  public static int resId2131494248 = 2131494248;

  public static int resId2131494339 = 2131494339;

  public static int resId2131494399 = 2131494399;

  public static int resId2131494460 = 2131494460;

  public static int resId2131494527 = 2131494527;

  public static int resId2131494592 = 2131494592;

  public static int resId2131494647 = 2131494647;

  public static int resId2131492902 = 2131492902;

  public static int resId2131493024 = 2131493024;

  public static int resId2131493126 = 2131493126;

  public static int resId2131493281 = 2131493281;

  public static int resId2131493407 = 2131493407;

  public static int resId2131493550 = 2131493550;

  public static int resId2131493676 = 2131493676;

  public static int resId2131493803 = 2131493803;

  public static int resId2131493909 = 2131493909;

  public static int resId2131494004 = 2131494004;

  public static int resId2131494113 = 2131494113;

  public static int resId2131494249 = 2131494249;

  public static int resId2131494340 = 2131494340;

  public static int resId2131494400 = 2131494400;

  public static int resId2131494461 = 2131494461;

  public static int resId2131494528 = 2131494528;

  public static int resId2131494593 = 2131494593;

  public static int resId2131494650 = 2131494650;

  public static int resId2131492903 = 2131492903;

  public static int resId2131493025 = 2131493025;

  public static int resId2131493127 = 2131493127;

  public static int resId2131493282 = 2131493282;

  public static int resId2131493408 = 2131493408;

  public static int resId2131493556 = 2131493556;

  public static int resId2131493677 = 2131493677;

  public static int resId2131493804 = 2131493804;

  public static int resId2131493914 = 2131493914;

  public static int resId2131494005 = 2131494005;

  public static int resId2131494114 = 2131494114;

  public static int resId2131494252 = 2131494252;

  public static int resId2131494345 = 2131494345;

  public static int resId2131494401 = 2131494401;

  public static int resId2131494465 = 2131494465;

  public static int resId2131494529 = 2131494529;

  public static int resId2131494595 = 2131494595;

  /**
   * Closes the numbered block with its largest value, 2131494656; the smallest, 2131492865, opens
   * a run in the middle. The 909 numbered fields thus cover a span of 1792 possible values from
   * 2131492865 through 2131494656, and 883 values in that span have no field.
   */
  public static int resId2131494656 = 2131494656;

  // The named fields start out as their R.string ids.
  public static int aboutTabTitle = R.string.aboutTabTitle;
  /**
   * Each named initializer copies the int that the same-named R.string field holds at the moment
   * this class initializes. Because an int assignment copies the value, a later write to this
   * field leaves R.string unchanged, and any later change on the R.string side does not show up
   * here.
   */
  public static int actionTitleFormat = R.string.actionTitleFormat;
  /**
   * The named initializers run only after every numbered field has been set, in the order they
   * appear. None of them reads another field of this class, so reordering them changes no value.
   */
  public static int addButtonText = R.string.addButtonText;
  public static int allGroupsLabel = R.string.allGroupsLabel;
  public static int altButtonLabel = R.string.altButtonLabel;
  public static int applyConfirmMessage = R.string.applyConfirmMessage;
  public static int applyDescription = R.string.applyDescription;
  public static int applyDoneDialogMessage = R.string.applyDoneDialogMessage;
  public static int applyDoneToast = R.string.applyDoneToast;
  public static int applyParamsConfirmMessage = R.string.applyParamsConfirmMessage;
  public static int applyParamsTitle = R.string.applyParamsTitle;
  public static int applyTitle = R.string.applyTitle;
  public static int applyTitleFormat = R.string.applyTitleFormat;
  /**
   * Ordering in this block ignores case: appProviderName follows applyTitleFormat because "appl"
   * comes before "appp".
   */
  public static int appProviderName = R.string.appProviderName;
  public static int auxTitle = R.string.auxTitle;
  public static int bulkCopyConfirmMessage = R.string.bulkCopyConfirmMessage;
  public static int bulkCopyConfirmTitle = R.string.bulkCopyConfirmTitle;
  public static int bulkCopyTitle = R.string.bulkCopyTitle;
  public static int bulkResetConfirmMessage = R.string.bulkResetConfirmMessage;
  public static int bulkResetConfirmTitle = R.string.bulkResetConfirmTitle;
  public static int bulkResetTitle = R.string.bulkResetTitle;
  public static int bulkSetConfirmMessage = R.string.bulkSetConfirmMessage;
  public static int bulkSetTitle = R.string.bulkSetTitle;
  public static int buttonCancel = R.string.buttonCancel;
  public static int buttonContinue = R.string.buttonContinue;
  public static int buttonImport = R.string.buttonImport;
  public static int buttonOk = R.string.buttonOk;
  /**
   * cancel, cancelLabel and cancelText each read a separate R.string field, so they are three
   * independent slots. Overwriting one leaves the other two as they were, and nothing here makes
   * their values agree.
   */
  public static int cancel = R.string.cancel;
  public static int cancelLabel = R.string.cancelLabel;
  public static int cancelText = R.string.cancelText;
  public static int clearAction = R.string.clearAction;
  public static int clearConfirmFormat = R.string.clearConfirmFormat;
  public static int clearConfirmMessage = R.string.clearConfirmMessage;
  public static int clearConfirmTitle = R.string.clearConfirmTitle;
  public static int clearParamsConfirmMessage = R.string.clearParamsConfirmMessage;
  public static int clearParamsConfirmTitle = R.string.clearParamsConfirmTitle;
  public static int clearParamsTitle = R.string.clearParamsTitle;
  public static int clearTitle = R.string.clearTitle;
  public static int confirmAllMessage = R.string.confirmAllMessage;
  public static int confirmAllTitle = R.string.confirmAllTitle;
  public static int confirmLabel = R.string.confirmLabel;
  public static int confirmMessageFormat = R.string.confirmMessageFormat;
  public static int confirmTitle = R.string.confirmTitle;
  public static int confirmTitleFormat = R.string.confirmTitleFormat;
  public static int confirmTitleSuffix = R.string.confirmTitleSuffix;
  public static int controlTabTitle = R.string.controlTabTitle;
  public static int copiedToAll = R.string.copiedToAll;
  public static int copiedToPatterns = R.string.copiedToPatterns;
  public static int copiedToSteps = R.string.copiedToSteps;
  public static int copyAction = R.string.copyAction;
  public static int copyBlockedMessage = R.string.copyBlockedMessage;
  public static int copyBlockedTitle = R.string.copyBlockedTitle;
  public static int copyConfirmMessage = R.string.copyConfirmMessage;
  public static int copyConfirmTitle = R.string.copyConfirmTitle;
  public static int copyDescription = R.string.copyDescription;
  public static int copyDoneDialogMessage = R.string.copyDoneDialogMessage;
  public static int copyDoneToast = R.string.copyDoneToast;
  public static int copyParamsConfirmMessage = R.string.copyParamsConfirmMessage;
  public static int copyParamsTitle = R.string.copyParamsTitle;
  public static int copyPatternLabel = R.string.copyPatternLabel;
  public static int copySummaryItem1 = R.string.copySummaryItem1;
  public static int copySummaryItem2 = R.string.copySummaryItem2;
  public static int copySummaryItem3 = R.string.copySummaryItem3;
  public static int copyTabTitle = R.string.copyTabTitle;
  public static int copyTitleFormat = R.string.copyTitleFormat;
  public static int copyToPatternsTitle = R.string.copyToPatternsTitle;
  public static int copyToStepsTitle = R.string.copyToStepsTitle;
  public static int copyUnavailableMessage = R.string.copyUnavailableMessage;
  public static int copyUnavailableTitle = R.string.copyUnavailableTitle;
  public static int copyWarningMessage = R.string.copyWarningMessage;
  public static int copyWarningTitle = R.string.copyWarningTitle;
  public static int countFormat = R.string.countFormat;
  public static int countInLeadLabel = R.string.countInLeadLabel;
  public static int countTabTitle = R.string.countTabTitle;
  public static int deleteConfirmMessage = R.string.deleteConfirmMessage;
  public static int deleteConfirmTitle = R.string.deleteConfirmTitle;
  public static int deleteTitle = R.string.deleteTitle;
  public static int dialogTitleFormat = R.string.dialogTitleFormat;
  public static int drumTrackButtonFormat = R.string.drumTrackButtonFormat;
  public static int effectLabel = R.string.effectLabel;
  public static int effectMessageFormat = R.string.effectMessageFormat;
  public static int effectSelectedMessage = R.string.effectSelectedMessage;
  public static int effectSelectedTitle = R.string.effectSelectedTitle;
  public static int effectTitleFormat = R.string.effectTitleFormat;
  public static int exitLabel = R.string.exitLabel;
  public static int extraLaneAName = R.string.extraLaneAName;
  public static int extraLaneBName = R.string.extraLaneBName;
  public static int extraTabTitle = R.string.extraTabTitle;
  public static int faderHint = R.string.faderHint;
  public static int faderTitle = R.string.faderTitle;
  public static int fifthEditLabel = R.string.fifthEditLabel;
  public static int firstEditLabel = R.string.firstEditLabel;
  public static int firstToggleLabel = R.string.firstToggleLabel;
  public static int folderExistsMessage = R.string.folderExistsMessage;
  public static int folderNotFoundMessage = R.string.folderNotFoundMessage;
  public static int folderNotFoundTitle = R.string.folderNotFoundTitle;
  public static int fourthEditLabel = R.string.fourthEditLabel;
  public static int generalTabTitle = R.string.generalTabTitle;
  /**
   * The gridLabel fields run 1, 10 through 19, 2, 20 through 24, then 3 through 9, because the
   * block is ordered by characters, not by number. A new gridLabel25 would go between gridLabel24
   * and gridLabel3. No array collects these 24 fields, so code that wants the nth label has to
   * name each one.
   */
  public static int gridLabel1 = R.string.gridLabel1;
  public static int gridLabel10 = R.string.gridLabel10;
  public static int gridLabel11 = R.string.gridLabel11;
  public static int gridLabel12 = R.string.gridLabel12;
  public static int gridLabel13 = R.string.gridLabel13;
  public static int gridLabel14 = R.string.gridLabel14;
  public static int gridLabel15 = R.string.gridLabel15;
  public static int gridLabel16 = R.string.gridLabel16;
  public static int gridLabel17 = R.string.gridLabel17;
  public static int gridLabel18 = R.string.gridLabel18;
  public static int gridLabel19 = R.string.gridLabel19;
  public static int gridLabel2 = R.string.gridLabel2;
  public static int gridLabel20 = R.string.gridLabel20;
  public static int gridLabel21 = R.string.gridLabel21;
  public static int gridLabel22 = R.string.gridLabel22;
  public static int gridLabel23 = R.string.gridLabel23;
  public static int gridLabel24 = R.string.gridLabel24;
  public static int gridLabel3 = R.string.gridLabel3;
  public static int gridLabel4 = R.string.gridLabel4;
  public static int gridLabel5 = R.string.gridLabel5;
  public static int gridLabel6 = R.string.gridLabel6;
  public static int gridLabel7 = R.string.gridLabel7;
  public static int gridLabel8 = R.string.gridLabel8;
  public static int gridLabel9 = R.string.gridLabel9;
  /**
   * gridLabelFormat follows gridLabel9 because, in character order, digits come before letters.
   */
  public static int gridLabelFormat = R.string.gridLabelFormat;
  public static int groupLabel1 = R.string.groupLabel1;
  public static int groupLabel2 = R.string.groupLabel2;
  public static int groupLabel3 = R.string.groupLabel3;
  public static int groupLabel4 = R.string.groupLabel4;
  /**
   * groupsAssignedMessage comes before groupSelectTitle once case is ignored: both start with
   * "groups", and then "a" comes before "e".
   */
  public static int groupsAssignedMessage = R.string.groupsAssignedMessage;
  public static int groupSelectTitle = R.string.groupSelectTitle;
  public static int groupsTabTitle = R.string.groupsTabTitle;
  public static int humanizeConfirmText = R.string.humanizeConfirmText;
  public static int humanizeConfirmTitle = R.string.humanizeConfirmTitle;
  public static int humanizeOffLabel = R.string.humanizeOffLabel;
  public static int humanizeValueLabel = R.string.humanizeValueLabel;
  public static int infoText = R.string.infoText;
  public static int insertSlot1 = R.string.insertSlot1;
  public static int insertSlot2 = R.string.insertSlot2;
  public static int insertSlot3 = R.string.insertSlot3;
  public static int knobHint = R.string.knobHint;
  public static int knobTitle = R.string.knobTitle;
  public static int labelCopy = R.string.labelCopy;
  public static int labelCopyPattern = R.string.labelCopyPattern;
  public static int labelMute = R.string.labelMute;
  public static int labelOn = R.string.labelOn;
  public static int labelOptions = R.string.labelOptions;
  public static int labelPlaySound = R.string.labelPlaySound;
  public static int labelPlaySoundAlt = R.string.labelPlaySoundAlt;
  public static int labelSolo = R.string.labelSolo;
  public static int labelTimeSignature = R.string.labelTimeSignature;
  public static int listTitleFormat = R.string.listTitleFormat;
  public static int lockedMessage = R.string.lockedMessage;
  public static int lockedTitle = R.string.lockedTitle;
  public static int loopTabTitle = R.string.loopTabTitle;
  public static int mainButtonLabel = R.string.mainButtonLabel;
  public static int mainMenuLabel = R.string.mainMenuLabel;
  public static int mainTabTitle = R.string.mainTabTitle;
  public static int masterLaneName = R.string.masterLaneName;
  public static int menuFirstLabel = R.string.menuFirstLabel;
  public static int menuLabel = R.string.menuLabel;
  public static int menuSecondLabel = R.string.menuSecondLabel;
  public static int menuThirdLabel = R.string.menuThirdLabel;
  public static int menuToggleText = R.string.menuToggleText;
  public static int meterHint = R.string.meterHint;
  public static int meterTempoFormat = R.string.meterTempoFormat;
  public static int meterTitle = R.string.meterTitle;
  public static int metronomeLeadLabel = R.string.metronomeLeadLabel;
  public static int metronomeVolumeFormat = R.string.metronomeVolumeFormat;
  public static int mixerLabel = R.string.mixerLabel;
  public static int modeDisabledText = R.string.modeDisabledText;
  public static int modeFourthText = R.string.modeFourthText;
  public static int modeNormalText = R.string.modeNormalText;
  public static int modeSecondText = R.string.modeSecondText;
  public static int modeThirdText = R.string.modeThirdText;
  public static int morphGroupSetupConfirmText = R.string.morphGroupSetupConfirmText;
  public static int morphGroupSetupConfirmTitle = R.string.morphGroupSetupConfirmTitle;
  public static int moveConfirmMessage = R.string.moveConfirmMessage;
  public static int moveConfirmTitle = R.string.moveConfirmTitle;
  public static int moveTitle = R.string.moveTitle;
  public static int muteGroupNoticeText = R.string.muteGroupNoticeText;
  public static int muteGroupNoticeTitle = R.string.muteGroupNoticeTitle;
  public static int muteText = R.string.muteText;
  public static int nameDialogTitle = R.string.nameDialogTitle;
  public static int nameHint = R.string.nameHint;
  public static int negativeLabel = R.string.negativeLabel;
  public static int newFolder = R.string.newFolder;
  public static int newFolderTitle = R.string.newFolderTitle;
  public static int noChannel = R.string.noChannel;
  public static int noiseGateThresholdLabel = R.string.noiseGateThresholdLabel;
  public static int noKey = R.string.noKey;
  public static int noPatternSelected = R.string.noPatternSelected;
  public static int noPositionSelected = R.string.noPositionSelected;
  public static int noPositionSelectedMessage = R.string.noPositionSelectedMessage;
  public static int noStepSelected = R.string.noStepSelected;
  public static int nothingSelectedMessage = R.string.nothingSelectedMessage;
  public static int offsetTabTitle = R.string.offsetTabTitle;
  /**
   * ok, okLabel and okText are three separate fields, like the cancel group, each set from the
   * R.string field of its own name.
   */
  public static int ok = R.string.ok;
  public static int okLabel = R.string.okLabel;
  public static int okText = R.string.okText;
  public static int openTitle = R.string.openTitle;
  public static int optionLabelFirst = R.string.optionLabelFirst;
  public static int optionLabelSecond = R.string.optionLabelSecond;
  public static int optionLabelThird = R.string.optionLabelThird;
  /**
   * optionOffLabel and optionOnLabel each use the indexes 1 through 12. Nothing in this class ties
   * an Off field to the On field with the same index, so adding an index to one set does not
   * create it in the other.
   */
  public static int optionOffLabel1 = R.string.optionOffLabel1;
  public static int optionOffLabel10 = R.string.optionOffLabel10;
  public static int optionOffLabel11 = R.string.optionOffLabel11;
  public static int optionOffLabel12 = R.string.optionOffLabel12;
  public static int optionOffLabel2 = R.string.optionOffLabel2;
  public static int optionOffLabel3 = R.string.optionOffLabel3;
  public static int optionOffLabel4 = R.string.optionOffLabel4;
  public static int optionOffLabel5 = R.string.optionOffLabel5;
  public static int optionOffLabel6 = R.string.optionOffLabel6;
  public static int optionOffLabel7 = R.string.optionOffLabel7;
  public static int optionOffLabel8 = R.string.optionOffLabel8;
  public static int optionOffLabel9 = R.string.optionOffLabel9;
  public static int optionOnLabel1 = R.string.optionOnLabel1;
  public static int optionOnLabel10 = R.string.optionOnLabel10;
  public static int optionOnLabel11 = R.string.optionOnLabel11;
  public static int optionOnLabel12 = R.string.optionOnLabel12;
  public static int optionOnLabel2 = R.string.optionOnLabel2;
  public static int optionOnLabel3 = R.string.optionOnLabel3;
  public static int optionOnLabel4 = R.string.optionOnLabel4;
  public static int optionOnLabel5 = R.string.optionOnLabel5;
  public static int optionOnLabel6 = R.string.optionOnLabel6;
  public static int optionOnLabel7 = R.string.optionOnLabel7;
  public static int optionOnLabel8 = R.string.optionOnLabel8;
  public static int optionOnLabel9 = R.string.optionOnLabel9;
  public static int overwriteMessage = R.string.overwriteMessage;
  public static int overwriteTitle = R.string.overwriteTitle;
  /**
   * The padLabel fields number 16, from padLabel1 to padLabel16, and follow the same character
   * order as the gridLabel fields: 1, 10 through 16, then 2 through 9.
   */
  public static int padLabel1 = R.string.padLabel1;
  public static int padLabel10 = R.string.padLabel10;
  public static int padLabel11 = R.string.padLabel11;
  public static int padLabel12 = R.string.padLabel12;
  public static int padLabel13 = R.string.padLabel13;
  public static int padLabel14 = R.string.padLabel14;
  public static int padLabel15 = R.string.padLabel15;
  public static int padLabel16 = R.string.padLabel16;
  public static int padLabel2 = R.string.padLabel2;
  public static int padLabel3 = R.string.padLabel3;
  public static int padLabel4 = R.string.padLabel4;
  public static int padLabel5 = R.string.padLabel5;
  public static int padLabel6 = R.string.padLabel6;
  public static int padLabel7 = R.string.padLabel7;
  public static int padLabel8 = R.string.padLabel8;
  public static int padLabel9 = R.string.padLabel9;
  public static int padName = R.string.padName;
  public static int panelTabTitle = R.string.panelTabTitle;
  /**
   * The same character order puts param28Mode4Label before param28Mode5Label, and all param28
   * fields before the param29 ones. The digits are part of the name and are not read as numbers.
   */
  public static int param28DefaultLabel = R.string.param28DefaultLabel;
  public static int param28Mode4Label = R.string.param28Mode4Label;
  public static int param28Mode5Label = R.string.param28Mode5Label;
  public static int param29DefaultLabel = R.string.param29DefaultLabel;
  public static int param29Mode4Label = R.string.param29Mode4Label;
  public static int param29Mode5Label = R.string.param29Mode5Label;
  public static int param33AltLabel = R.string.param33AltLabel;
  public static int param33DefaultLabel = R.string.param33DefaultLabel;
  public static int param59AltLabel = R.string.param59AltLabel;
  public static int param59DefaultLabel = R.string.param59DefaultLabel;
  public static int patternCopiedMessage = R.string.patternCopiedMessage;
  public static int patternTabTitle = R.string.patternTabTitle;
  public static int pausedSongRecConfirmMessage = R.string.pausedSongRecConfirmMessage;
  public static int pausedSongRecConfirmTitle = R.string.pausedSongRecConfirmTitle;
  public static int pitchValueFormat = R.string.pitchValueFormat;
  public static int playbackConfirmMessage = R.string.playbackConfirmMessage;
  public static int playbackConfirmTitle = R.string.playbackConfirmTitle;
  public static int playbackRationaleMessage = R.string.playbackRationaleMessage;
  public static int playbackRationaleTitle = R.string.playbackRationaleTitle;
  public static int playStopLabel = R.string.playStopLabel;
  public static int playStopRecConfirmMessage = R.string.playStopRecConfirmMessage;
  public static int playStopRecConfirmTitle = R.string.playStopRecConfirmTitle;
  public static int positionHint = R.string.positionHint;
  public static int positionMessageAll = R.string.positionMessageAll;
  public static int positionMessageCopy = R.string.positionMessageCopy;
  public static int positionMessageMove = R.string.positionMessageMove;
  public static int positionPickerTitle = R.string.positionPickerTitle;
  public static int positions = R.string.positions;
  public static int positionUnavailableMessage = R.string.positionUnavailableMessage;
  public static int positionUnavailableTitle = R.string.positionUnavailableTitle;
  public static int positiveLabel = R.string.positiveLabel;
  public static int presetName = R.string.presetName;
  public static int preview = R.string.preview;
  public static int providerName = R.string.providerName;
  public static int pureMidiConfirmText = R.string.pureMidiConfirmText;
  public static int pureMidiConfirmTitle = R.string.pureMidiConfirmTitle;
  public static int quantizeFormat = R.string.quantizeFormat;
  public static int rationaleContinueLabel = R.string.rationaleContinueLabel;
  public static int recHintMessage = R.string.recHintMessage;
  public static int recHintTitle = R.string.recHintTitle;
  public static int recordConfirmMessage = R.string.recordConfirmMessage;
  public static int recordConfirmTitle = R.string.recordConfirmTitle;
  public static int recordingActiveFormat = R.string.recordingActiveFormat;
  public static int recordingOffLabel = R.string.recordingOffLabel;
  public static int recordingUnavailableMessage = R.string.recordingUnavailableMessage;
  public static int recordLabel = R.string.recordLabel;
  public static int recordRationaleMessage = R.string.recordRationaleMessage;
  public static int recordRationaleTitle = R.string.recordRationaleTitle;
  public static int removeButtonText = R.string.removeButtonText;
  public static int removeConfirmMessage = R.string.removeConfirmMessage;
  public static int removeTitle = R.string.removeTitle;
  public static int renameInfo = R.string.renameInfo;
  public static int renameTitle = R.string.renameTitle;
  public static int resetConfirmMessage = R.string.resetConfirmMessage;
  public static int resetDescription = R.string.resetDescription;
  public static int resetDialogMessage = R.string.resetDialogMessage;
  public static int resetDialogTitle = R.string.resetDialogTitle;
  public static int resetSampleTitle = R.string.resetSampleTitle;
  public static int resetTabTitle = R.string.resetTabTitle;
  public static int restrictedMessage = R.string.restrictedMessage;
  public static int restrictedTitle = R.string.restrictedTitle;
  public static int sampleEditorBasicInfoMessage = R.string.sampleEditorBasicInfoMessage;
  public static int sampleEditorBasicInfoTitle = R.string.sampleEditorBasicInfoTitle;
  public static int sampleListName = R.string.sampleListName;
  public static int sampleRowDetail = R.string.sampleRowDetail;
  public static int saveTitle = R.string.saveTitle;
  public static int sceneMenuLabel = R.string.sceneMenuLabel;
  public static int sceneTabTitle = R.string.sceneTabTitle;
  public static int screenName = R.string.screenName;
  public static int secondaryTabTitle = R.string.secondaryTabTitle;
  public static int secondEditLabel = R.string.secondEditLabel;
  public static int secondProviderName = R.string.secondProviderName;
  public static int secondToggleLabel = R.string.secondToggleLabel;
  public static int selectedPositionsLabel = R.string.selectedPositionsLabel;
  public static int selectItemTitle = R.string.selectItemTitle;
  public static int selectLabel = R.string.selectLabel;
  public static int selectParamsConfirmMessage = R.string.selectParamsConfirmMessage;
  public static int selectParamsTitle = R.string.selectParamsTitle;
  public static int selectPositions = R.string.selectPositions;
  public static int sendHint = R.string.sendHint;
  public static int sendParamsConfirmMessage = R.string.sendParamsConfirmMessage;
  public static int sendParamsConfirmTitle = R.string.sendParamsConfirmTitle;
  public static int sendParamsTitle = R.string.sendParamsTitle;
  public static int sendSlot1 = R.string.sendSlot1;
  public static int sendSlot2 = R.string.sendSlot2;
  public static int sendTitle = R.string.sendTitle;
  public static int settingsLabel = R.string.settingsLabel;
  public static int shareTitle = R.string.shareTitle;
  public static int sliderName = R.string.sliderName;
  public static int sliderRowsATabTitle = R.string.sliderRowsATabTitle;
  public static int sliderRowsBTabTitle = R.string.sliderRowsBTabTitle;
  public static int sliderRowsCTabTitle = R.string.sliderRowsCTabTitle;
  public static int sliderRowsDTabTitle = R.string.sliderRowsDTabTitle;
  public static int sliderRowsETabTitle = R.string.sliderRowsETabTitle;
  public static int sliderRowsFTabTitle = R.string.sliderRowsFTabTitle;
  public static int smoothDeleteXfadeLabel = R.string.smoothDeleteXfadeLabel;
  public static int smpRowsTabTitle = R.string.smpRowsTabTitle;
  public static int snapshotButtonLabel = R.string.snapshotButtonLabel;
  public static int snapshotConfirmMessage = R.string.snapshotConfirmMessage;
  public static int snapshotConfirmTitle = R.string.snapshotConfirmTitle;
  public static int snapshotDoneMessage = R.string.snapshotDoneMessage;
  public static int snapshotDoneTitle = R.string.snapshotDoneTitle;
  public static int snapshotDoneToast = R.string.snapshotDoneToast;
  public static int snapshotHint = R.string.snapshotHint;
  public static int snapshotTitle = R.string.snapshotTitle;
  public static int soloLabel = R.string.soloLabel;
  public static int soloText = R.string.soloText;
  public static int songModeLabel = R.string.songModeLabel;
  public static int songModeLabelLarge = R.string.songModeLabelLarge;
  public static int soundSetImportMessage = R.string.soundSetImportMessage;
  public static int soundSetImportTitle = R.string.soundSetImportTitle;
  public static int statusText = R.string.statusText;
  public static int stepAltFormat = R.string.stepAltFormat;
  public static int stepFormat = R.string.stepFormat;
  public static int stepName = R.string.stepName;
  public static int stepsFormat = R.string.stepsFormat;
  public static int storageFolderName = R.string.storageFolderName;
  public static int stretchValueFormat = R.string.stretchValueFormat;
  public static int synthTrackButtonFormat = R.string.synthTrackButtonFormat;
  public static int tempoFormat = R.string.tempoFormat;
  public static int thirdEditLabel = R.string.thirdEditLabel;
  public static int thirdProviderName = R.string.thirdProviderName;
  public static int timeSigConfirmMessage = R.string.timeSigConfirmMessage;
  public static int timeSigConfirmTitle = R.string.timeSigConfirmTitle;
  public static int titleButtonLabel = R.string.titleButtonLabel;
  public static int toastAssigned = R.string.toastAssigned;
  public static int toastAssignedToAll = R.string.toastAssignedToAll;
  public static int toastReassigned = R.string.toastReassigned;
  public static int toastSlotFollowing = R.string.toastSlotFollowing;
  public static int toastSlotSelected = R.string.toastSlotSelected;
  public static int toastTargetReset = R.string.toastTargetReset;
  /**
   * The plain toggleLabel comes before toggleLabel1 because a shorter name that is a prefix of a
   * longer one sorts first. toggleLabel1 through toggleLabel12 then follow in character order.
   */
  public static int toggleLabel = R.string.toggleLabel;
  public static int toggleLabel1 = R.string.toggleLabel1;
  public static int toggleLabel10 = R.string.toggleLabel10;
  public static int toggleLabel11 = R.string.toggleLabel11;
  public static int toggleLabel12 = R.string.toggleLabel12;
  public static int toggleLabel2 = R.string.toggleLabel2;
  public static int toggleLabel3 = R.string.toggleLabel3;
  public static int toggleLabel4 = R.string.toggleLabel4;
  public static int toggleLabel5 = R.string.toggleLabel5;
  public static int toggleLabel6 = R.string.toggleLabel6;
  public static int toggleLabel7 = R.string.toggleLabel7;
  public static int toggleLabel8 = R.string.toggleLabel8;
  public static int toggleLabel9 = R.string.toggleLabel9;
  public static int tooManySamplesMessage = R.string.tooManySamplesMessage;
  public static int tooManySamplesTitle = R.string.tooManySamplesTitle;
  /**
   * The trackName fields have the same 24 indexes as the gridLabel fields, but the two sets are
   * separate. Nothing here links trackName5 to gridLabel5.
   */
  public static int trackName1 = R.string.trackName1;
  public static int trackName10 = R.string.trackName10;
  public static int trackName11 = R.string.trackName11;
  public static int trackName12 = R.string.trackName12;
  public static int trackName13 = R.string.trackName13;
  public static int trackName14 = R.string.trackName14;
  public static int trackName15 = R.string.trackName15;
  public static int trackName16 = R.string.trackName16;
  public static int trackName17 = R.string.trackName17;
  public static int trackName18 = R.string.trackName18;
  public static int trackName19 = R.string.trackName19;
  public static int trackName2 = R.string.trackName2;
  public static int trackName20 = R.string.trackName20;
  public static int trackName21 = R.string.trackName21;
  public static int trackName22 = R.string.trackName22;
  public static int trackName23 = R.string.trackName23;
  public static int trackName24 = R.string.trackName24;
  public static int trackName3 = R.string.trackName3;
  public static int trackName4 = R.string.trackName4;
  public static int trackName5 = R.string.trackName5;
  public static int trackName6 = R.string.trackName6;
  public static int trackName7 = R.string.trackName7;
  public static int trackName8 = R.string.trackName8;
  public static int trackName9 = R.string.trackName9;
  public static int trackTabTitle = R.string.trackTabTitle;
  public static int tuningButton26Label = R.string.tuningButton26Label;
  public static int tuningButton27Label = R.string.tuningButton27Label;
  public static int unknownFileMessage = R.string.unknownFileMessage;
  public static int unknownFileTitle = R.string.unknownFileTitle;
  public static int warningMessage = R.string.warningMessage;
  public static int warningTitle = R.string.warningTitle;
  public static int zeroPassScanRangeLabel = R.string.zeroPassScanRangeLabel;
  /**
   * Last field in the class. Since no initializer refers to another field of this class, a new
   * named field can be added anywhere in this block without changing any value; only the
   * alphabetical order would be affected.
   */
  public static int zoomFormat = R.string.zoomFormat;
}
