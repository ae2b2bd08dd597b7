/* The TypeScript base library folder of the host installation, as tests see it on the class path. */
declare var NaN: number;
