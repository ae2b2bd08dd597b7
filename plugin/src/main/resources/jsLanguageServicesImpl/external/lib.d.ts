/* The TypeScript base library that the plug-in ships in its language services folder (plainest form: NaN only). */
declare var NaN: number;
